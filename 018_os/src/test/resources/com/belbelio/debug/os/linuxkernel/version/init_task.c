/* The kernel's tasks, as LinuxKernelExecutionContextSupport reads them; part of nsproxy.axf (see
 * nsproxy.c). swapper and kthreadd are kernel threads; init is a user process with a second thread,
 * which only its thread group lists. Each task's registers are saved in its thread_info. */
struct list_head { struct list_head *next, *prev; };
struct cpu_context_save { unsigned long r4, r5, r6, r7, r8, r9, sl, fp, sp, pc, extra[2]; };
struct task_struct;
struct thread_info {
    unsigned long flags;
    int preempt_count;
    unsigned long addr_limit;
    struct task_struct *task;
    unsigned int cpu;
    struct cpu_context_save cpu_context;
};
struct task_struct {
    volatile long state;
    struct thread_info *stack;
    unsigned int flags;
    struct list_head tasks;
    int exit_state;
    int pid, tgid;
    struct task_struct *parent;
    struct list_head thread_group;
    char comm[16];
};

void schedule(void) {}

extern struct task_struct init_task, init, init_thread, kthreadd;
struct thread_info thread_info[] = {
    { 0, 0, 0xFFFFFFFF, &init_task, 0, { 4, 5, 6, 7, 8, 9, 10, 0x7EF0, 0x7EE0, (unsigned long) schedule } },
    { 0, 0, 0x8000, &init, 0, { 14, 15, 16, 17, 18, 19, 20, 0x7DF0, 0x7DE0, (unsigned long) schedule } },
    { 0, 0, 0xFFFFFFFF, &kthreadd, 0, { 24, 25, 26, 27, 28, 29, 30, 0x7CF0, 0x7CE0, (unsigned long) schedule } },
    { 0, 0, 0x8000, &init_thread, 0, { 34, 35, 36, 37, 38, 39, 40, 0x7BF0, 0x7BE0, (unsigned long) schedule } },
};
struct task_struct init_task = { 0, &thread_info[0], 0x00200000, { &init.tasks, &kthreadd.tasks }, 0, 0, 0, &init_task, { 0, 0 }, "swapper" };
struct task_struct init = { 1, &thread_info[1], 0, { &kthreadd.tasks, &init_task.tasks }, 0, 1, 1, &init_task, { &init_thread.thread_group, &init_thread.thread_group }, "init" };
struct task_struct init_thread = { 1, &thread_info[3], 0, { 0, 0 }, 0, 3, 1, &init_task, { &init.thread_group, &init.thread_group }, "init" };
struct task_struct kthreadd = { 2, &thread_info[2], 0x00200040, { &init_task.tasks, &init.tasks }, 0, 2, 2, &init_task, { 0, 0 }, "kthreadd" };
