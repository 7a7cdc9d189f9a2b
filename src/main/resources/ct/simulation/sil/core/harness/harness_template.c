/*
 * The fixed part of the harness, copied as harness_main.c: it keeps the getter and setter of each
 * identifier that the generated harness files register, and exports the look-up through which nsil
 * finds them.
 */
#include <stdio.h>
#include <stdlib.h>
#include "mxx_hashtable.h"

#if defined(__MINGW32__) || defined(_WIN32)
#define DLL_EXPORT __declspec(dllexport)
#else
#define DLL_EXPORT
#endif

typedef struct {
    void* getter;
    void* setter;
} btc_access;

extern long BTC_SCOPE_UID;
extern void btc_register_all_functions();

static mxx_hashtable* btc_functions = NULL;

void btc_register_single_function(char* identifier, void* getFctPtr, void* setFctPtr) {
    btc_access* access = malloc(sizeof(btc_access));
    if (access == NULL) {
        return;
    }
    access->getter = getFctPtr;
    access->setter = setFctPtr;
    mxx_hashtable_put(btc_functions, identifier, access);
}

void btc_exception(void) {
    fprintf(stderr, "The step function of scope %ld raised a fault.\n", BTC_SCOPE_UID);
    fflush(stderr);
}

/*
 * Gives the getter and setter of an identifier (the setter is NULL for an output); returns 0 when
 * the library holds no such identifier.
 */
DLL_EXPORT int btc_dll_lookup(const char* identifier, void** getter, void** setter) {
    btc_access* access;
    if (btc_functions == NULL) {
        btc_functions = mxx_hashtable_create(1024);
        btc_register_all_functions();
    }
    access = mxx_hashtable_get(btc_functions, identifier);
    if (access == NULL) {
        return 0;
    }
    *getter = access->getter;
    *setter = access->setter;
    return 1;
}
