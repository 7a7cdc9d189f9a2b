/*
 * nsil: this project's own small replacement for the native runner that NativeSILExecutor starts.
 * It does the real work: it loads the harness library with dlopen, assigns the scope id, finds the
 * declared variables through the harness look-up, sets inputs and parameters, runs the step
 * function, prints the outputs, and catches the faults of a step.
 *
 * usage: nsil [-consoleTimeout SECONDS] -e EXCEPTION_FUNCTION -assign NAME=VALUE
 *             [-printOnlyLastStep] LIBRARY STEP_FUNCTION
 *
 * Commands, one a line on stdin: declare inputs|params|outputs ID:S;..., set params|inputs V;...,
 * jump, curr, get records N, reset, quit.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <inttypes.h>
#include <setjmp.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

enum { INPUTS, PARAMS, OUTPUTS };
static const char* KIND_NAMES[] = { "inputs", "params", "outputs" };

typedef struct {
    char* id;
    char type; /* f, i, or F, I when recorded */
    void* getter;
    void* setter;
} variable;

typedef struct {
    variable* vars;
    int count;
} declaration;

typedef struct {
    int64_t* values;
    char* defined;
} value_line;

static const char* library_path;
static const char* step_name;
static const char* exception_name;
static const char* assign_name;
static long assign_value;
static unsigned int console_timeout;
static int only_last_step;

static void* library;
static void (*step_function)(void);
static void (*exception_function)(void);
static int (*lookup)(const char*, void**, void**);

static declaration declarations[3];
/* An invalid declaration or value, reported by the next jump. */
static char invalid[512];
static value_line* queue;
static int queued;
static int64_t* records;
static long record_count;
static long record_capacity;
static long steps_run;

static sigjmp_buf fault_jump;
static volatile sig_atomic_t in_step;

static int is_float(char type) {
    return type == 'f' || type == 'F';
}

static int is_recorded(char type) {
    return type == 'F' || type == 'I';
}

static void resolve(int kind) {
    int i;
    for (i = 0; i < declarations[kind].count; i++) {
        variable* var = &declarations[kind].vars[i];
        void* getter = NULL;
        void* setter = NULL;
        if (!lookup(var->id, &getter, &setter) || (kind != OUTPUTS && setter == NULL)) {
            snprintf(invalid, sizeof(invalid), "The library holds no %s %s.", KIND_NAMES[kind], var->id);
        }
        var->getter = getter;
        var->setter = setter;
    }
}

static void load_library(void) {
    long* scope_uid;
    int kind;
    /* As a DLL does, the library binds its own symbols first: a model's step() is not libc's. */
    library = dlopen(library_path, RTLD_NOW | RTLD_LOCAL | RTLD_DEEPBIND);
    if (library == NULL) {
        fprintf(stderr, "nsil: %s\n", dlerror());
        exit(2);
    }
    scope_uid = dlsym(library, assign_name);
    *(void**) &step_function = dlsym(library, step_name);
    *(void**) &exception_function = dlsym(library, exception_name);
    *(void**) &lookup = dlsym(library, "btc_dll_lookup");
    if (scope_uid == NULL || step_function == NULL || lookup == NULL) {
        fprintf(stderr, "nsil: %s lacks %s, %s or btc_dll_lookup\n", library_path, assign_name, step_name);
        exit(2);
    }
    *scope_uid = assign_value;
    invalid[0] = '\0';
    for (kind = INPUTS; kind <= OUTPUTS; kind++) {
        resolve(kind);
    }
}

static void on_fault(int sig) {
    if (!in_step) {
        signal(sig, SIG_DFL);
        raise(sig);
        return;
    }
    in_step = 0;
    siglongjmp(fault_jump, sig);
}

static void on_alarm(int sig) {
    (void) sig;
    if (in_step) {
        /* The step is inside the model's code, not in stdio, so the lines printed so far can go out. */
        fflush(stdout);
        printf("fatal 1: 'A step ran longer than %u seconds.'\n", console_timeout);
        fflush(stdout);
    }
    _exit(1);
}

static void install_handlers(void) {
    static const int faults[] = { SIGSEGV, SIGBUS, SIGFPE, SIGILL, SIGABRT, SIGSYS };
    static char alternate_stack[65536];
    stack_t stack;
    struct sigaction action;
    size_t i;
    stack.ss_sp = alternate_stack;
    stack.ss_size = sizeof(alternate_stack);
    stack.ss_flags = 0;
    sigaltstack(&stack, NULL);
    memset(&action, 0, sizeof(action));
    sigemptyset(&action.sa_mask);
    action.sa_flags = SA_ONSTACK;
    action.sa_handler = on_fault;
    for (i = 0; i < sizeof(faults) / sizeof(faults[0]); i++) {
        sigaction(faults[i], &action, NULL);
    }
    action.sa_handler = on_alarm;
    sigaction(SIGALRM, &action, NULL);
}

static void declare(int kind, char* list) {
    declaration* decl = &declarations[kind];
    char* item;
    int i;
    for (i = 0; i < decl->count; i++) {
        free(decl->vars[i].id);
    }
    free(decl->vars);
    decl->vars = NULL;
    decl->count = 0;
    if (kind == OUTPUTS) {
        record_count = 0;
        record_capacity = 0;
    }
    for (item = strtok(list, ";"); item != NULL; item = strtok(NULL, ";")) {
        char* colon = strrchr(item, ':');
        if (colon == NULL || colon[1] == '\0' || strchr("fiFI", colon[1]) == NULL) {
            snprintf(invalid, sizeof(invalid), "Bad declaration %s.", item);
            continue;
        }
        *colon = '\0';
        decl->vars = realloc(decl->vars, (decl->count + 1) * sizeof(variable));
        decl->vars[decl->count].id = strdup(item);
        decl->vars[decl->count].type = colon[1];
        decl->count++;
    }
    resolve(kind);
}

/* Parses "V;V;..." for the declaration of the kind; returns 0 on a bad count or value. */
static int parse_values(int kind, char* text, value_line* line) {
    int count = declarations[kind].count;
    int i = 0;
    line->values = calloc(count + 1, sizeof(int64_t));
    line->defined = calloc(count + 1, 1);
    while (*text != '\0' && i <= count) {
        char* end = strchr(text, ';');
        if (end != NULL) {
            *end = '\0';
        }
        if (i < count && strcmp(text, "*") != 0) {
            char* stop;
            errno = 0;
            line->values[i] = strtoll(text, &stop, 10);
            if (stop == text || *stop != '\0' || errno != 0) {
                snprintf(invalid, sizeof(invalid), "Bad value %s for the %s.", text, KIND_NAMES[kind]);
                return 0;
            }
            line->defined[i] = 1;
        }
        i++;
        text = end != NULL ? end + 1 : "";
    }
    if (i != count) {
        snprintf(invalid, sizeof(invalid), "%d values for %d %s.", i, count, KIND_NAMES[kind]);
        return 0;
    }
    return 1;
}

static void apply(int kind, value_line* line) {
    int i;
    for (i = 0; i < declarations[kind].count; i++) {
        variable* var = &declarations[kind].vars[i];
        if (!line->defined[i]) {
            continue;
        }
        if (is_float(var->type)) {
            double value;
            memcpy(&value, &line->values[i], sizeof(value));
            ((void (*)(double)) var->setter)(value);
        } else {
            ((void (*)(int64_t)) var->setter)(line->values[i]);
        }
    }
}

static void free_line(value_line* line) {
    free(line->values);
    free(line->defined);
}

static int64_t read_output(variable* var) {
    int64_t bits;
    if (is_float(var->type)) {
        double value = ((double (*)(void)) var->getter)();
        memcpy(&bits, &value, sizeof(bits));
        return bits;
    }
    return ((int64_t (*)(void)) var->getter)();
}

static void print_outputs(long step) {
    int i;
    printf("%ld", step);
    for (i = 0; i < declarations[OUTPUTS].count; i++) {
        if (!is_recorded(declarations[OUTPUTS].vars[i].type)) {
            printf(" %" PRId64, read_output(&declarations[OUTPUTS].vars[i]));
        }
    }
    printf("\n");
}

static int recorded_width(void) {
    int i;
    int width = 0;
    for (i = 0; i < declarations[OUTPUTS].count; i++) {
        width += is_recorded(declarations[OUTPUTS].vars[i].type);
    }
    return width;
}

static void record_outputs(long step) {
    int width = recorded_width();
    int i;
    int64_t* record;
    if (width == 0) {
        return;
    }
    if (record_count == record_capacity) {
        record_capacity = record_capacity > 0 ? 2 * record_capacity : 64;
        records = realloc(records, record_capacity * (width + 1) * sizeof(int64_t));
    }
    record = records + record_count * (width + 1);
    *record++ = step;
    for (i = 0; i < declarations[OUTPUTS].count; i++) {
        if (is_recorded(declarations[OUTPUTS].vars[i].type)) {
            *record++ = read_output(&declarations[OUTPUTS].vars[i]);
        }
    }
    record_count++;
}

/* Runs the step function; returns the signal of a fault in it, or 0. */
static int run_step(void) {
    int sig = sigsetjmp(fault_jump, 1);
    if (sig == 0) {
        in_step = 1;
        alarm(console_timeout);
        step_function();
        in_step = 0;
    }
    alarm(0);
    return sig;
}

static void clear_queue(void) {
    int i;
    for (i = 0; i < queued; i++) {
        free_line(&queue[i]);
    }
    free(queue);
    queue = NULL;
    queued = 0;
}

static void jump(void) {
    int i;
    if (invalid[0] != '\0') {
        printf("fatal 2: '%s'\n", invalid);
        fflush(stdout);
        exit(1);
    }
    for (i = 0; i < queued; i++) {
        long step = steps_run++;
        int sig;
        apply(INPUTS, &queue[i]);
        sig = run_step();
        record_outputs(step);
        if (sig != 0) {
            if (exception_function != NULL) {
                exception_function();
            }
            printf("error %d step %ld: '%s'\n", sig, step, strsignal(sig));
            print_outputs(step);
            break;
        }
        if (!only_last_step || i == queued - 1) {
            print_outputs(step);
        }
    }
    clear_queue();
    printf("ok\n");
}

static void print_records(long wanted) {
    int width = recorded_width() + 1;
    long first = wanted > 0 && wanted < record_count ? record_count - wanted : 0;
    long r;
    int i;
    for (r = first; r < record_count; r++) {
        for (i = 0; i < width; i++) {
            printf(i == 0 ? "%" PRId64 : " %" PRId64, records[r * width + i]);
        }
        printf("\n");
    }
    printf("ok\n");
}

static int kind_of(const char* name) {
    int kind;
    for (kind = INPUTS; kind <= OUTPUTS; kind++) {
        if (strcmp(name, KIND_NAMES[kind]) == 0) {
            return kind;
        }
    }
    return -1;
}

static void serve(char* command) {
    char* rest = strchr(command, ' ');
    char* name = rest != NULL ? rest + 1 : "";
    char* args = strchr(name, ' ');
    int kind;
    if (rest != NULL) {
        *rest = '\0';
    }
    if (args != NULL) {
        *args++ = '\0';
    } else {
        args = "";
    }
    kind = kind_of(name);
    if (strcmp(command, "declare") == 0 && kind >= 0) {
        declare(kind, args);
    } else if (strcmp(command, "set") == 0 && (kind == INPUTS || kind == PARAMS)) {
        value_line line;
        if (!parse_values(kind, args, &line)) {
            free_line(&line);
        } else if (kind == PARAMS) {
            if (invalid[0] == '\0') {
                apply(PARAMS, &line);
            }
            free_line(&line);
        } else {
            queue = realloc(queue, (queued + 1) * sizeof(value_line));
            queue[queued++] = line;
        }
    } else if (strcmp(command, "jump") == 0) {
        jump();
    } else if (strcmp(command, "curr") == 0) {
        printf("%ld\n", steps_run);
    } else if (strcmp(command, "get") == 0 && strcmp(name, "records") == 0) {
        print_records(atol(args));
    } else if (strcmp(command, "reset") == 0) {
        dlclose(library);
        load_library();
        steps_run = 0;
        record_count = 0;
        clear_queue();
        printf("ok\n");
    } else if (strcmp(command, "quit") == 0) {
        exit(1);
    } else {
        fprintf(stderr, "nsil: unknown command %s %s\n", command, name);
    }
    fflush(stdout);
}

int main(int argc, char** argv) {
    char* line = NULL;
    size_t capacity = 0;
    ssize_t length;
    int i;
    for (i = 1; i < argc; i++) {
        if (strcmp(argv[i], "-consoleTimeout") == 0 && i + 1 < argc) {
            console_timeout = (unsigned int) atoi(argv[++i]);
        } else if (strcmp(argv[i], "-e") == 0 && i + 1 < argc) {
            exception_name = argv[++i];
        } else if (strcmp(argv[i], "-assign") == 0 && i + 1 < argc && strchr(argv[i + 1], '=') != NULL) {
            char* equals = strchr(argv[++i], '=');
            *equals = '\0';
            assign_name = argv[i];
            assign_value = atol(equals + 1);
        } else if (strcmp(argv[i], "-printOnlyLastStep") == 0) {
            only_last_step = 1;
        } else if (library_path == NULL) {
            library_path = argv[i];
        } else {
            step_name = argv[i];
        }
    }
    if (library_path == NULL || step_name == NULL || exception_name == NULL || assign_name == NULL) {
        fprintf(stderr, "usage: nsil [-consoleTimeout SECONDS] -e EXCEPTION_FUNCTION -assign NAME=VALUE "
                "[-printOnlyLastStep] LIBRARY STEP_FUNCTION\n");
        return 2;
    }
    install_handlers();
    load_library();
    printf("Welcome to nsil\n");
    fflush(stdout);
    for (;;) {
        alarm(console_timeout);
        length = getline(&line, &capacity, stdin);
        alarm(0);
        if (length < 0) {
            return 1;
        }
        while (length > 0 && (line[length - 1] == '\n' || line[length - 1] == '\r')) {
            line[--length] = '\0';
        }
        serve(line);
    }
}
