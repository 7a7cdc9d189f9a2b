/* The types through which the generated harness getters and setters exchange values. */
#ifndef BTC_TYPES_H
#define BTC_TYPES_H

#include <stdint.h>

typedef double tFloat;
typedef int64_t tInt;

#endif
