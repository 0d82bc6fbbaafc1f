/*
 * skremote: the native side of com.elverio.remotepc.JNI.
 *
 * It holds the song index that the player sends (data.idx), the list the main screen shows after
 * filter(), the favourites (kept in favorite.txt) and the suggestions of the YouTube search box.
 * The file formats are in the README: plain UTF-8 text, one record a line, fields split by tabs,
 * with the search forms (lower case, no accents, no spaces) written by the player, so this code
 * only compares bytes.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int song_id;
    char *title, *singer, *title_search, *singer_search, *category;
    int audio;
    int favorite;
} Song;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static Song *songs;
static int song_count;
static int *shown;          /* index ids of the filtered list */
static int shown_count;
static char *favorites_path;
static int data_version;

static char **suggestions;  /* pairs: text, search form */
static int suggestion_count;
static int *selected;       /* suggestions that the last f15 kept */
static int selected_count;

static jobject last_ping;
static int tone = -1, picture = -1;

/* Reads a whole file into a NUL-terminated buffer; NULL when it can't be read. */
static char *read_file(const char *path, long *size) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *buf = malloc(n + 1);
    if (buf && fread(buf, 1, n, f) != (size_t) n) { free(buf); buf = NULL; }
    fclose(f);
    if (buf) { buf[n] = 0; if (size) *size = n; }
    return buf;
}

/* Splits line at tabs into at most max fields, in place; returns how many it found. */
static int split_fields(char *line, char **fields, int max) {
    int n = 0;
    fields[n++] = line;
    for (char *p = line; *p && n < max; p++) {
        if (*p == '\t') { *p = 0; fields[n++] = p + 1; }
    }
    return n;
}

/* Calls fn for each line of the text (the final newline and any '\r' removed). */
static void each_line(char *text, void (*fn)(char *line, void *arg), void *arg) {
    char *save = NULL;
    for (char *line = strtok_r(text, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        size_t len = strlen(line);
        if (len && line[len - 1] == '\r') line[len - 1] = 0;
        if (*line) fn(line, arg);
    }
}

static void add_song(char *line, void *arg) {
    char *f[7];
    (void) arg;
    if (split_fields(line, f, 7) < 7) return;
    Song *s = &songs[song_count++];
    s->song_id = atoi(f[0]);
    s->title = strdup(f[1]);
    s->singer = strdup(f[2]);
    s->title_search = strdup(f[3]);
    s->singer_search = strdup(f[4]);
    s->category = strdup(f[5]);
    s->audio = f[6][0] == 'A';
    s->favorite = 0;
}

static int index_of_song(int song_id) {
    for (int i = 0; i < song_count; i++)
        if (songs[i].song_id == song_id) return i;
    return -1;
}

static void mark_favorite(char *line, void *arg) {
    (void) arg;
    int i = index_of_song(atoi(line));
    if (i >= 0) songs[i].favorite = 1;
}

static void save_favorites(void) {
    if (!favorites_path) return;
    FILE *f = fopen(favorites_path, "w");
    if (!f) return;
    for (int i = 0; i < song_count; i++)
        if (songs[i].favorite) fprintf(f, "%d\n", songs[i].song_id);
    fclose(f);
}

static void free_songs(void) {
    for (int i = 0; i < song_count; i++) {
        free(songs[i].title); free(songs[i].singer); free(songs[i].title_search);
        free(songs[i].singer_search); free(songs[i].category);
    }
    free(songs); songs = NULL; song_count = 0;
    free(shown); shown = NULL; shown_count = 0;
    free(favorites_path); favorites_path = NULL;
}

static int valid_id(int id) { return id >= 0 && id < song_count; }
static int valid_position(int position) { return position >= 0 && position < shown_count; }

static jstring utf(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s ? s : ""); }

/* ---- the song index ---- */

JNIEXPORT void JNICALL Java_com_elverio_remotepc_JNI_initData(JNIEnv *env, jobject self, jint version,
        jstring index_path, jint index_bytes, jstring lyrics_path, jint lyrics_bytes, jstring favorites) {
    (void) self; (void) index_bytes; (void) lyrics_path; (void) lyrics_bytes;
    const char *path = (*env)->GetStringUTFChars(env, index_path, NULL);
    const char *fav = (*env)->GetStringUTFChars(env, favorites, NULL);
    pthread_mutex_lock(&lock);
    free_songs();
    data_version = version;
    favorites_path = strdup(fav);
    char *text = read_file(path, NULL);
    if (text) {
        int lines = 1;
        for (char *p = text; *p; p++) if (*p == '\n') lines++;
        songs = calloc(lines, sizeof(Song));
        shown = malloc(lines * sizeof(int));
        each_line(text, add_song, NULL);
        free(text);
        char *fav_text = read_file(fav, NULL);
        if (fav_text) { each_line(fav_text, mark_favorite, NULL); free(fav_text); }
        for (int i = 0; i < song_count; i++) shown[i] = i;
        shown_count = song_count;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, index_path, path);
    (*env)->ReleaseStringUTFChars(env, favorites, fav);
}

JNIEXPORT void JNICALL Java_com_elverio_remotepc_JNI_releaseData(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    free_songs();
    pthread_mutex_unlock(&lock);
}

/* keyword "" keeps every song, else the songs whose title or singer search form holds it;
 * category "" keeps every song, "*" the favourites, else the songs of that category code. */
JNIEXPORT void JNICALL Java_com_elverio_remotepc_JNI_filter(JNIEnv *env, jobject self, jstring keyword, jstring category) {
    (void) self;
    const char *key = (*env)->GetStringUTFChars(env, keyword, NULL);
    const char *cat = (*env)->GetStringUTFChars(env, category, NULL);
    pthread_mutex_lock(&lock);
    shown_count = 0;
    for (int i = 0; i < song_count; i++) {
        Song *s = &songs[i];
        if (*cat && (strcmp(cat, "*") == 0 ? !s->favorite : strcmp(cat, s->category) != 0)) continue;
        if (*key && !strstr(s->title_search, key) && !strstr(s->singer_search, key)) continue;
        shown[shown_count++] = i;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, keyword, key);
    (*env)->ReleaseStringUTFChars(env, category, cat);
}

JNIEXPORT jint JNICALL Java_com_elverio_remotepc_JNI_getCount(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    return shown_count;
}

JNIEXPORT jint JNICALL Java_com_elverio_remotepc_JNI_getSongIdByPosition(JNIEnv *env, jobject self, jint position) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    int id = valid_position(position) ? songs[shown[position]].song_id : -1;
    pthread_mutex_unlock(&lock);
    return id;
}

#define BY_POSITION(name, field) \
JNIEXPORT jstring JNICALL Java_com_elverio_remotepc_JNI_##name(JNIEnv *env, jobject self, jint position) { \
    (void) self; \
    pthread_mutex_lock(&lock); \
    jstring s = utf(env, valid_position(position) ? songs[shown[position]].field : ""); \
    pthread_mutex_unlock(&lock); \
    return s; \
}
BY_POSITION(getTitleByPosition, title)
BY_POSITION(getSingerByPosition, singer)

#define BY_ID(name, field) \
JNIEXPORT jstring JNICALL Java_com_elverio_remotepc_JNI_##name(JNIEnv *env, jobject self, jint id) { \
    (void) self; \
    pthread_mutex_lock(&lock); \
    jstring s = utf(env, valid_id(id) ? songs[id].field : ""); \
    pthread_mutex_unlock(&lock); \
    return s; \
}
BY_ID(getTitleById, title)
BY_ID(getSingerById, singer)
BY_ID(getTitleSearchNoSpaceById, title_search)
BY_ID(getSingerSearchNoSpaceById, singer_search)

JNIEXPORT jboolean JNICALL Java_com_elverio_remotepc_JNI_isFavoriteByPosition(JNIEnv *env, jobject self, jint position) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    jboolean fav = valid_position(position) && songs[shown[position]].favorite;
    pthread_mutex_unlock(&lock);
    return fav;
}

JNIEXPORT jint JNICALL Java_com_elverio_remotepc_JNI_getIdBySongId(JNIEnv *env, jobject self, jint song_id) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    int id = index_of_song(song_id);
    pthread_mutex_unlock(&lock);
    return id;
}

JNIEXPORT jboolean JNICALL Java_com_elverio_remotepc_JNI_isAudioById(JNIEnv *env, jobject self, jint id) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    jboolean audio = valid_id(id) && songs[id].audio;
    pthread_mutex_unlock(&lock);
    return audio;
}

JNIEXPORT jboolean JNICALL Java_com_elverio_remotepc_JNI_isFavoriteById(JNIEnv *env, jobject self, jint id) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    jboolean fav = valid_id(id) && songs[id].favorite;
    pthread_mutex_unlock(&lock);
    return fav;
}

static void set_favorite(int id, int favorite) {
    pthread_mutex_lock(&lock);
    if (valid_id(id) && songs[id].favorite != favorite) {
        songs[id].favorite = favorite;
        save_favorites();
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_elverio_remotepc_JNI_addSongToFavorite(JNIEnv *env, jobject self, jint id) {
    (void) env; (void) self;
    set_favorite(id, 1);
}

JNIEXPORT void JNICALL Java_com_elverio_remotepc_JNI_removeSongFromFavorite(JNIEnv *env, jobject self, jint id) {
    (void) env; (void) self;
    set_favorite(id, 0);
}

/* ---- suggestions ---- */

static void add_suggestion(char *line, void *arg) {
    char *f[2];
    (void) arg;
    if (split_fields(line, f, 2) < 2) return;
    suggestions[2 * suggestion_count] = strdup(f[0]);
    suggestions[2 * suggestion_count + 1] = strdup(f[1]);
    suggestion_count++;
}

JNIEXPORT void JNICALL Java_com_elverio_remotepc_JNI_f12(JNIEnv *env, jobject self, jstring path) {
    (void) self;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < 2 * suggestion_count; i++) free(suggestions[i]);
    free(suggestions); suggestions = NULL; suggestion_count = 0;
    free(selected); selected = NULL; selected_count = 0;
    char *text = read_file(p, NULL);
    if (text) {
        int lines = 1;
        for (char *c = text; *c; c++) if (*c == '\n') lines++;
        suggestions = calloc(2 * lines, sizeof(char *));
        selected = malloc(lines * sizeof(int));
        each_line(text, add_suggestion, NULL);
        free(text);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void JNICALL Java_com_elverio_remotepc_JNI_f15(JNIEnv *env, jobject self, jstring keyword) {
    (void) self;
    const char *key = (*env)->GetStringUTFChars(env, keyword, NULL);
    pthread_mutex_lock(&lock);
    selected_count = 0;
    for (int i = 0; i < suggestion_count; i++)
        if (strstr(suggestions[2 * i + 1], key)) selected[selected_count++] = i;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, keyword, key);
}

JNIEXPORT jint JNICALL Java_com_elverio_remotepc_JNI_f14(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    return selected_count;
}

JNIEXPORT jstring JNICALL Java_com_elverio_remotepc_JNI_f16(JNIEnv *env, jobject self, jint i) {
    (void) self;
    pthread_mutex_lock(&lock);
    jstring s = utf(env, i >= 0 && i < selected_count ? suggestions[2 * selected[i]] : "");
    pthread_mutex_unlock(&lock);
    return s;
}

/* ---- names and constants ---- */

/* Placeholder assets: 1 no song playing, 2 an audio song, 3 a video song */
JNIEXPORT jstring JNICALL Java_com_elverio_remotepc_JNI_str1(JNIEnv *env, jobject self) { (void) self; return utf(env, "no_song.png"); }
JNIEXPORT jstring JNICALL Java_com_elverio_remotepc_JNI_str2(JNIEnv *env, jobject self) { (void) self; return utf(env, "audio_song.png"); }
JNIEXPORT jstring JNICALL Java_com_elverio_remotepc_JNI_str3(JNIEnv *env, jobject self) { (void) self; return utf(env, "video_song.png"); }

/* The karaoke box of the YouTube screen moves this keyword from the front (f11, 8 characters)
 * to the end (f10) of the search text. */
JNIEXPORT jstring JNICALL Java_com_elverio_remotepc_JNI_f11(JNIEnv *env, jobject self) { (void) self; return utf(env, "karaoke "); }
JNIEXPORT jstring JNICALL Java_com_elverio_remotepc_JNI_f10(JNIEnv *env, jobject self) { (void) self; return utf(env, "karaoke"); }

/* ---- connection state ---- */

JNIEXPORT jboolean JNICALL Java_com_elverio_remotepc_JNI_checkConnect(JNIEnv *env, jobject self, jobject activity) {
    (void) self; (void) activity;
    jclass app = (*env)->FindClass(env, "com/elverio/remotepc/ThisApplication");
    if (!app) return JNI_FALSE;
    jfieldID field = (*env)->GetStaticFieldID(env, app, "library", "Lapp/karaoke/RemoteConnection;");
    if (!field) return JNI_FALSE;
    jobject library = (*env)->GetStaticObjectField(env, app, field);
    jboolean connected = library != NULL;
    (*env)->DeleteLocalRef(env, library);
    (*env)->DeleteLocalRef(env, app);
    return connected;
}

JNIEXPORT void JNICALL Java_com_elverio_remotepc_JNI_ping(JNIEnv *env, jobject self, jobject connection) {
    (void) self;
    pthread_mutex_lock(&lock);
    if (last_ping) (*env)->DeleteGlobalRef(env, last_ping);
    last_ping = connection ? (*env)->NewGlobalRef(env, connection) : NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_elverio_remotepc_JNI_toneAndPicture(JNIEnv *env, jobject self, jint t, jint p) {
    (void) env; (void) self;
    tone = t;
    picture = p;
}
