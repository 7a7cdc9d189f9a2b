/* A small table of values keyed by strings. */
#ifndef MXX_HASHTABLE_H
#define MXX_HASHTABLE_H

typedef struct mxx_hashtable mxx_hashtable;

mxx_hashtable* mxx_hashtable_create(unsigned int buckets);

/* Stores a copy of the key; a value already stored under the key is replaced. */
int mxx_hashtable_put(mxx_hashtable* table, const char* key, void* value);

/* The value stored under the key, or NULL. */
void* mxx_hashtable_get(const mxx_hashtable* table, const char* key);

#endif
