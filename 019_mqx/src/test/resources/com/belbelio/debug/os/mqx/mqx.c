/* MQX kernel data with two tasks, as the MQX provider reads it; built into mqx.axf with
 * arm-none-eabi-gcc -g -gdwarf-3 -gstrict-dwarf -O0 -nostdlib -mcpu=cortex-m3 -mthumb -Wl,-e,main -Wl,-Ttext=0x8000 -o mqx.axf mqx.c */
typedef struct queue_element_struct { struct queue_element_struct *NEXT, *PREV; } QUEUE_ELEMENT_STRUCT;
typedef struct queue_struct { QUEUE_ELEMENT_STRUCT *NEXT, *PREV; unsigned short SIZE, MAX; } QUEUE_STRUCT;
typedef struct task_template_struct {
    unsigned long TASK_TEMPLATE_INDEX;
    void (*TASK_ADDRESS)(void);
    unsigned long TASK_STACKSIZE, TASK_PRIORITY;
    char *TASK_NAME;
} TASK_TEMPLATE_STRUCT;
typedef struct td_struct {
    unsigned long STATE, TASK_ID, FLAGS, TASK_ERROR_CODE;
    void *STACK_BASE, *STACK_PTR, *STACK_LIMIT, *FLOAT_CONTEXT_PTR;
    QUEUE_ELEMENT_STRUCT TD_LIST_INFO;
    TASK_TEMPLATE_STRUCT *TASK_TEMPLATE_PTR;
} TD_STRUCT;
typedef struct lwsem_struct { unsigned long VALID; } LWSEM_STRUCT;
typedef struct kernel_data_struct {
    TD_STRUCT *ACTIVE_PTR;
    TD_STRUCT SYSTEM_TD;
    QUEUE_STRUCT TD_LIST;
    LWSEM_STRUCT TASK_CREATE_LWSEM;
} KERNEL_DATA_STRUCT;

void main_task(void) {}
void idle_task(void) {}

unsigned long stacks[2][64];
TASK_TEMPLATE_STRUCT templates[] = {
    { 1, main_task, 256, 8, "main" },
    { 2, idle_task, 256, 15, "idle" },
};
KERNEL_DATA_STRUCT kernel;
TD_STRUCT tasks[] = {
    { 0x2, 0x10001, 0, 0, &stacks[0][64], &stacks[0][48], &stacks[0][0], 0, { &tasks[1].TD_LIST_INFO, (QUEUE_ELEMENT_STRUCT *)&kernel.TD_LIST }, &templates[0] },
    { 0x3, 0x10002, 0, 0x1F, &stacks[1][64], &stacks[1][0], &stacks[1][0], 0, { (QUEUE_ELEMENT_STRUCT *)&kernel.TD_LIST, &tasks[0].TD_LIST_INFO }, &templates[1] },
};
KERNEL_DATA_STRUCT kernel = {
    &tasks[0], { 0, 0x10000 }, { &tasks[0].TD_LIST_INFO, &tasks[1].TD_LIST_INFO, 2, 0 }, { 0x6c77736d }
};
KERNEL_DATA_STRUCT *_mqx_kernel_data = &kernel;

int main(void)
{
    return 0;
}
