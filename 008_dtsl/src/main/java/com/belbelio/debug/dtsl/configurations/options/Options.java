package com.belbelio.debug.dtsl.configurations.options;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The options of a configuration. Every option, including child options and the sub-options of
 * enum values, is found by its path.
 */
public class Options
{
    private final Map<String, IOption> optionsByPath = new LinkedHashMap<>();

    public Options(List<IOption> options)
    {
        addOptions(options);
    }

    public static Options emptyOptions()
    {
        return new Options(Collections.<IOption>emptyList());
    }

    private void addOptions(List<IOption> options)
    {
        for (IOption opt : options) {
            optionsByPath.put(opt.getPath(), opt);
            addOptions(opt.getChildOptions());
            if (opt instanceof IEnumOption) {
                for (IValue v : ((IEnumOption) opt).getValues()) {
                    v.getOption().ifPresent(o -> addOptions(Collections.singletonList(o)));
                }
            }
        }
    }

    /**
     * @return the option with that path, or null
     */
    public IOption getOption(String path)
    {
        return optionsByPath.get(path);
    }

    /**
     * @return the default value of each option that holds a value and has a default, by path
     */
    public Map<String, String> getDefaultValues()
    {
        Map<String, String> defaults = new LinkedHashMap<>();
        for (IOption opt : optionsByPath.values()) {
            if (opt.isMutable() && opt.getDefaultValue() != null) {
                defaults.put(opt.getPath(), opt.getDefaultValue());
            }
        }
        return defaults;
    }

    /**
     * Gives the children of each boolean option that is false, and the sub-options of each enum
     * value that is not selected, their default values.
     *
     * @param values option values by path; an option without one has its default value
     * @return a copy of the values with those options reset
     */
    public Map<String, String> resetChildrenOfDisabledOptionsToDefault(Map<String, String> values)
    {
        Map<String, String> result = new HashMap<>(values);
        for (IOption opt : optionsByPath.values()) {
            String value = result.containsKey(opt.getPath()) ? result.get(opt.getPath()) : opt.getDefaultValue();
            if (opt instanceof IBooleanOption && !((IBooleanOption) opt).valueOf(value)) {
                resetToDefault(opt.getChildOptions(), result);
            } else if (opt instanceof IEnumOption) {
                for (IValue v : ((IEnumOption) opt).getValues()) {
                    if (!v.getName().equals(value)) {
                        v.getOption().ifPresent(o -> resetToDefault(Collections.singletonList(o), result));
                    }
                }
            }
        }
        return result;
    }

    private static void resetToDefault(List<IOption> options, Map<String, String> values)
    {
        for (IOption opt : options) {
            if (opt.getDefaultValue() != null) {
                values.put(opt.getPath(), opt.getDefaultValue());
            } else {
                values.remove(opt.getPath());
            }
            resetToDefault(opt.getChildOptions(), values);
            if (opt instanceof IEnumOption) {
                for (IValue v : ((IEnumOption) opt).getValues()) {
                    v.getOption().ifPresent(o -> resetToDefault(Collections.singletonList(o), values));
                }
            }
        }
    }
}
