/*
 * Finds settings and setting groups inside a settings group by exact name or by name prefix, and
 * builds the errors raised when a prefix matches several candidates. An exact match is returned
 * alone as soon as it is found. Otherwise all prefix matches are returned, leaving the caller to
 * use a single result or call ambiguousSetting or ambiguousGroup. Subcommand dispatch is inherited
 * from AbstractParentCommand.
 */
package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.core.interfaces.settings.ISetting;
import com.belbelio.debug.core.interfaces.settings.ISettingsGroup;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Parent command for commands working on settings, with helpers to look up settings and setting groups by name or
 * prefix and to report ambiguous names.
 * 
 */
public class AbstractSettingCommand extends AbstractParentCommand
{
    public AbstractSettingCommand(final ParsedCommand pe, final ICommandHandle handle)
    {
        super(pe, handle);
    }

   protected List<ISetting> getPrefixedSettings(final ISettingsGroup group, final String name)
        throws SettingsException
   {
      List<ISetting> prefixed = new LinkedList<ISetting>();

      for (ISetting setting : group.listSettings())
      {
         // Every synonym of a setting is compared, so a setting with several synonyms that start
         // with the name is added once for each of them.
         for (String settingSynonym : setting.getSynonymNames())
         {
            //favour exact matches first
            if (settingSynonym.equals(name))
            {
               // An exact synonym match returns that setting alone, whether hidden or not, and
               // ends the search.
               return Collections.singletonList(setting);
            }
            
            if (settingSynonym.equals(name))
            {
               prefixed.add(setting);
               continue;
            }

            // Prefix matches skip hidden settings.
            if (!setting.isHidden() && settingSynonym.startsWith(name))
            {
               prefixed.add(setting);
            }
         }
      }

      // Hidden entries are split off so that visible matches win, and the hidden list is returned
      // only when no visible match remains; either list may be empty.
      List<ISetting> hidden = new ArrayList<ISetting>();
      Iterator<ISetting> it = prefixed.iterator();
      while( it.hasNext() )
      {
         final ISetting setting = it.next();
         if( setting.isHidden() )
         {
            it.remove();
            hidden.add(setting);
         }
      }

      if (!prefixed.isEmpty())
      {
         return prefixed;
      }

      return hidden;
   }

   protected List<ISettingsGroup> getPrefixedSettingsGroups(final ISettingsGroup group, final String name)
        throws SettingsException
   {
      List<ISettingsGroup> prefixed = new ArrayList<ISettingsGroup>();

      for (ISettingsGroup settingGroup : group.listSettingGroups())
      {
         String groupName = settingGroup.getName();
         
         //favour exact matches first
         if (name.equals(groupName))
         {
            // Exact group names beat prefixes: name "cache" with groups "cache" and "cachelevel"
            // returns only "cache", while name "ca" returns both.
            return Collections.singletonList(settingGroup);
         }
         
         if (groupName.startsWith(name))
         {
            prefixed.add(settingGroup);
         }
      }

      return prefixed;
   }

    protected void ambiguousSetting(final String command, final List<ISettingsGroup> groups, final List<ISetting> settings)
         throws DSException
    {
        // Settings are listed before groups and separated by commas, so settings a with groups b
        // and c give "a, b, c"; the method always throws.
        StringBuilder b = new StringBuilder();
        String separator = "";
        for (ISetting s : settings)
        {
            b.append(separator);
            b.append(s.getName());
            separator = ", ";
        }

        for (ISettingsGroup g : groups)
        {
            b.append(separator);
            b.append(g.getName());
            separator = ", ";
        }

        throw new DSException(Messages.AMBIGUOUS_SETTING.format(command, b.toString()));
    }

    protected void ambiguousGroup(final String command, List<ISettingsGroup> groups)
         throws DSException
    {
        // Always throws, listing the group names separated by commas.
        StringBuilder b = new StringBuilder();
        String separator = "";
        for (ISettingsGroup g : groups)
        {
            b.append(separator);
            b.append(g.getName());
            separator = ", ";
        }
        
        throw new DSException(Messages.AMBIGUOUS_SETTING_GROUP.format(command, b.toString()));
    }
}
