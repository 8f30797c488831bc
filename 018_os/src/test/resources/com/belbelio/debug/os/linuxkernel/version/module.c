/* The list of loaded modules, as LinuxKernelModuleControl reads it; part of nsproxy.axf (see
 * nsproxy.c): one module, hello, with two sections. */
struct list_head { struct list_head *next, *prev; };
struct module_sect_attr { char *name; unsigned long address; };
struct module_sect_attrs { unsigned int nsections; struct module_sect_attr attrs[2]; };
struct module {
    int state;
    struct list_head list;
    char name[60];
    void *module_core;
    struct module_sect_attrs *sect_attrs;
};

struct module_sect_attrs hello_sect_attrs = { 2, { { ".text", 0x40000 }, { ".data", 0x40100 } } };
extern struct list_head modules;
struct module hello = { 0, { &modules, &modules }, "hello", (void *) 0x40000, &hello_sect_attrs };
struct list_head modules = { &hello.list, &hello.list };
