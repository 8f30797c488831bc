/* The kernel's uts name, as LinuxKernelVersionControl reads it; built into nsproxy.axf, with the
 * kernel's tasks, modules and log, by
 * arm-none-eabi-gcc -g -gdwarf-3 -gstrict-dwarf -O0 -nostdlib -mcpu=cortex-a9 -Wl,-e,main -Wl,-Ttext=0x8000 -o nsproxy.axf nsproxy.c init_task.c module.c printk.c */
struct new_utsname {
    char sysname[65], nodename[65], release[65], version[65], machine[65], domainname[65];
};
struct uts_namespace { int count; struct new_utsname name; };
struct nsproxy { int count; struct uts_namespace *uts_ns; };

struct uts_namespace init_uts_ns = { 1, { "Linux", "board", "3.10.0", "#1 SMP", "armv7l", "(none)" } };
struct nsproxy init_nsproxy = { 1, &init_uts_ns };

int main(void)
{
    return init_nsproxy.count;
}
