#include <stdlib.h>
#include <string.h>
#include "mxx_hashtable.h"

typedef struct mxx_entry {
    char* key;
    void* value;
    struct mxx_entry* next;
} mxx_entry;

struct mxx_hashtable {
    unsigned int buckets;
    mxx_entry** bucket;
};

static unsigned int mxx_hash(const char* key, unsigned int buckets) {
    unsigned long hash = 5381;
    while (*key) {
        hash = hash * 33 + (unsigned char) *key++;
    }
    return (unsigned int) (hash % buckets);
}

mxx_hashtable* mxx_hashtable_create(unsigned int buckets) {
    mxx_hashtable* table = malloc(sizeof(mxx_hashtable));
    if (table == NULL) {
        return NULL;
    }
    table->buckets = buckets > 0 ? buckets : 1;
    table->bucket = calloc(table->buckets, sizeof(mxx_entry*));
    if (table->bucket == NULL) {
        free(table);
        return NULL;
    }
    return table;
}

int mxx_hashtable_put(mxx_hashtable* table, const char* key, void* value) {
    unsigned int index = mxx_hash(key, table->buckets);
    mxx_entry* entry;
    for (entry = table->bucket[index]; entry != NULL; entry = entry->next) {
        if (strcmp(entry->key, key) == 0) {
            entry->value = value;
            return 1;
        }
    }
    entry = malloc(sizeof(mxx_entry));
    if (entry == NULL || (entry->key = malloc(strlen(key) + 1)) == NULL) {
        free(entry);
        return 0;
    }
    strcpy(entry->key, key);
    entry->value = value;
    entry->next = table->bucket[index];
    table->bucket[index] = entry;
    return 1;
}

void* mxx_hashtable_get(const mxx_hashtable* table, const char* key) {
    mxx_entry* entry;
    for (entry = table->bucket[mxx_hash(key, table->buckets)]; entry != NULL; entry = entry->next) {
        if (strcmp(entry->key, key) == 0) {
            return entry->value;
        }
    }
    return NULL;
}
