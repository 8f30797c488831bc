/* The kernel log buffer in its unstructured form, as LogControl reads it; part of nsproxy.axf (see
 * nsproxy.c). */
#define LOG "Booting Linux on physical CPU 0x0\nLinux version 3.10.0 #1 SMP\n"

char __log_buf[sizeof(LOG) - 1] = LOG;
char *log_buf = __log_buf;
int log_buf_len = sizeof(__log_buf);
