/*
 * netapi.c - STAND-IN for the vendor network library libNetAPI.so that
 * com.garladex.issmobile.NetApi loads with System.loadLibrary("NetAPI").
 *
 * It is not the vendor library and contains none of its code: it was written
 * from what the Java callers of NetApi expect.
 * Nothing goes over the network. The video recorders / cameras are simulated
 * from a plain-text data file (stubs/devices.txt, or the file named by the
 * environment variable NETAPI_DATA); the cloud account server (sign-up, SMS
 * codes, login, cloud device list) and the push service are simulated in the
 * library's memory and forgotten when the process ends.
 *
 * Threads: one library thread (started by Init, stopped by Done) delivers every
 * callback (live frames, playback frames, talk echo, pushed alarms); no callback
 * is ever made from inside the call that asked for it.
 *
 * Build (from the repo root): gcc -shared -fPIC -O1 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        stubs/native/netapi.c -o target/native/libNetAPI.so -lpthread
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stddef.h>
#include <time.h>
#include <unistd.h>
#include <dirent.h>
#include <sys/stat.h>

/* ---- result codes (negative = error) ------------------------------------
 * Device codes are the negated stream status codes of ErrorMessageResolver,
 * so a message table can show -code through it. */
#define E_NODEV   (-242)   /* unknown device / cannot connect (CONNECT_FAIL) */
#define E_AUTH    (-245)   /* wrong device user or password (AUTH_FAIL)      */
#define E_MAXCONN (-246)   /* too many streams (MAX_CONNECT)                 */
#define E_FAIL    (-248)   /* bad handle / nothing to play (START_FAIL)      */
#define E_CHAN    (-250)   /* channel out of range (NOVIDEO)                 */
#define E_TALK    (-251)   /* talk already open on that device (TALK_BUSY)   */
#define E_SMS     (-10051) /* wrong or missing SMS code                      */
#define E_EXISTS  (-10052) /* account already exists                        */
#define E_LOGIN   (-10053) /* wrong account/password or not logged in       */
#define E_NOUSER  (-10054) /* no such account                               */
#define E_CLOUDID (-10055) /* cloud device id unknown                       */
#define E_ARG     (-10056) /* empty user name / password                    */

/* live stream status codes sent in showVideo's 7th argument */
#define S_CONNECT 241
#define S_LOGIN   243
#define S_START   247

#define W 160
#define H 120
#define FPS 4
#define TICK_MS (1000 / FPS)

#define MAXDEV 16
#define MAXREC 64
#define MAXLOG 64
#define MAXALM 16
#define MAXACC 16
#define MAXCLD 16
#define MAXSMS 16
#define MAXPUSH 8
#define MAXPID 32
#define MAXSTR 64
#define STR 64

typedef struct { int ch, start, end, type, sub; } Rec;
typedef struct { int time, type, ch; char text[STR]; } Log;
typedef struct { int ch, type, done; } Alm;
typedef struct {
	int regtype; char addr[STR]; int port, sport; char user[STR], pass[STR];
	int nch, nout; char alarmid[STR];
	Rec rec[MAXREC]; int nrec; Log log[MAXLOG]; int nlog; Alm alm[MAXALM]; int nalm;
	unsigned char outs[8]; int workmode, clockoff, tzoff, tzset, talk;
} Dev;
typedef struct { char user[STR], pass[STR], mobile[STR], email[STR]; int n; char id[MAXCLD][STR], name[MAXCLD][STR]; } Acc;
typedef struct { char who[STR], who2[STR]; int code, reset; } Sms;
typedef struct { char key[128]; int on, n; char id[MAXPID][STR]; } Push;

enum { K_FREE, K_LIVE, K_PBS, K_LPLAY, K_TALK };
typedef struct {
	int kind, h, dev, ch, step, fail, flag, speed, frames;
	double t, tend;                 /* playback: current and end time, epoch s */
	FILE *rec; char recdir[400], reckey[STR]; int recport, recch, recstart; /* local recording */
	short talk[2048]; int talklen;  /* talk echo */
} Strm;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static JavaVM *jvm;
static jclass gCls;
static jobject gApi;
static jmethodID mVideo, mPlay, mTalk, mAlarm, mAudio, mPlayAudio;
static pthread_t worker;
static int running, loaded, delivering, nextHandle = 1;
static Dev devs[MAXDEV]; static int ndev;
static Acc accs[MAXACC]; static int nacc, session = -1;
static Sms sms[MAXSMS]; static int nsms;
static Push push[MAXPUSH];
static Strm strm[MAXSTR];
static int lastDev = -1, lastCh;

/* ---- small helpers ------------------------------------------------------ */
static int now(void) { return (int)time(NULL); }

static void cpy(char *d, const char *s, size_t n) { snprintf(d, n, "%s", s ? s : ""); }

static void jstr(JNIEnv *e, jstring s, char *out, size_t n)
{
	out[0] = 0;
	if (!s) return;
	const char *c = (*e)->GetStringUTFChars(e, s, NULL);
	if (c) { cpy(out, c, n); (*e)->ReleaseStringUTFChars(e, s, c); }
}

static void fstr(JNIEnv *e, jobject o, const char *name, char *out, size_t n)
{
	out[0] = 0;
	if (!o) return;
	jclass c = (*e)->GetObjectClass(e, o);
	jfieldID f = (*e)->GetFieldID(e, c, name, "Ljava/lang/String;");
	if (!f) { (*e)->ExceptionClear(e); return; }
	jstring s = (*e)->GetObjectField(e, o, f);
	jstr(e, s, out, n);
}

static void check(JNIEnv *e)
{
	if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionDescribe(e); (*e)->ExceptionClear(e); }
}

static void list_add(JNIEnv *e, jobject list, jobject item)
{
	jclass c = (*e)->GetObjectClass(e, list);
	jmethodID add = (*e)->GetMethodID(e, c, "add", "(Ljava/lang/Object;)Z");
	(*e)->CallBooleanMethod(e, list, add, item);
	check(e);
}

static int parse_time(const char *s)
{
	long v = strtol(s, NULL, 10);
	return v <= 0 ? now() + (int)v : (int)v;
}

/* ---- data file ------------------------------------------------------------ */
static void load_data(void)
{
	const char *path = getenv("NETAPI_DATA");
	if (!path || !*path) path = "stubs/devices.txt";
	FILE *f = fopen(path, "r");
	if (!f) { fprintf(stderr, "[NetAPI stand-in] data file %s not found: no devices\n", path); return; }
	char line[512], a[8][STR];
	Dev *d = NULL; Acc *ac = NULL;
	while (fgets(line, sizeof line, f)) {
		char *p = line;
		while (*p == ' ' || *p == '\t') p++;
		p[strcspn(p, "\r\n")] = 0;
		if (!*p || *p == '#') continue;
		int n; char kw[16];
		if (sscanf(p, "%15s%n", kw, &n) != 1) continue;
		p += n;
		char f9[9][STR];
		if (!strcmp(kw, "device") && ndev < MAXDEV &&
		    sscanf(p, "%63s %63s %63s %63s %63s %63s %63s %63s %63s", f9[0], f9[1], f9[2], f9[3], f9[4], f9[5], f9[6], f9[7], f9[8]) == 9) {
			d = &devs[ndev++]; memset(d, 0, sizeof *d); ac = NULL;
			d->regtype = atoi(f9[0]); cpy(d->addr, f9[1], STR); d->port = atoi(f9[2]); d->sport = atoi(f9[3]);
			cpy(d->user, strcmp(f9[4], "-") ? f9[4] : "", STR); cpy(d->pass, strcmp(f9[5], "-") ? f9[5] : "", STR);
			d->nch = atoi(f9[6]); d->nout = atoi(f9[7]); cpy(d->alarmid, f9[8], STR);
			if (d->nch < 1) d->nch = 1;
			if (d->nout > 64) d->nout = 64;
		} else if (!strcmp(kw, "record") && d && d->nrec < MAXREC &&
		           sscanf(p, "%63s %63s %63s %63s %63s", a[0], a[1], a[2], a[3], a[4]) == 5) {
			Rec *r = &d->rec[d->nrec++];
			r->ch = atoi(a[0]) - 1; r->start = parse_time(a[1]); r->end = parse_time(a[2]);
			r->type = atoi(a[3]); r->sub = atoi(a[4]);
		} else if (!strcmp(kw, "log") && d && d->nlog < MAXLOG &&
		           sscanf(p, "%63s %63s %63s %n", a[0], a[1], a[2], &n) == 3) {
			Log *l = &d->log[d->nlog++];
			l->time = parse_time(a[0]); l->type = atoi(a[1]); l->ch = atoi(a[2]) - 1;
			cpy(l->text, p + n, STR);
		} else if (!strcmp(kw, "alarm") && d && d->nalm < MAXALM && sscanf(p, "%63s %63s", a[0], a[1]) == 2) {
			Alm *m = &d->alm[d->nalm++];
			m->ch = atoi(a[0]) - 1; m->type = atoi(a[1]); m->done = 0;
		} else if (!strcmp(kw, "account") && nacc < MAXACC && sscanf(p, "%63s %63s", a[0], a[1]) == 2) {
			ac = &accs[nacc++]; memset(ac, 0, sizeof *ac); d = NULL;
			cpy(ac->user, a[0], STR); cpy(ac->pass, a[1], STR); cpy(ac->mobile, a[0], STR); cpy(ac->email, a[0], STR);
		} else if (!strcmp(kw, "cloud") && ac && ac->n < MAXCLD && sscanf(p, "%63s %n", a[0], &n) == 1) {
			cpy(ac->id[ac->n], a[0], STR); cpy(ac->name[ac->n], *(p + n) ? p + n : a[0], STR); ac->n++;
		} else {
			fprintf(stderr, "[NetAPI stand-in] %s: ignored line: %s %s\n", path, kw, p);
		}
	}
	fclose(f);
	fprintf(stderr, "[NetAPI stand-in] %d devices, %d accounts from %s\n", ndev, nacc, path);
}

/* ---- devices ---------------------------------------------------------------- */
static int is_qr(int regtype) { return regtype == 3 || regtype == 4; }

/* regtype 3/4 are found by QR id, the others by address + port */
static int find_dev(int regtype, const char *qr, const char *addr, int port)
{
	for (int i = 0; i < ndev; i++) {
		if (is_qr(regtype)) { if (is_qr(devs[i].regtype) && !strcmp(devs[i].addr, qr)) return i; }
		else if (!is_qr(devs[i].regtype) && !strcmp(devs[i].addr, addr) && devs[i].port == port) return i;
	}
	return -1;
}

static int find_qr(const char *id)
{
	for (int i = 0; i < ndev; i++)
		if (*id && (!strcmp(devs[i].alarmid, id) || (is_qr(devs[i].regtype) && !strcmp(devs[i].addr, id)))) return i;
	return -1;
}

/* the (regtype, QR id, address, port, stream port, user, password) tuple */
#define TUPLE jint rt, jstring jqr, jstring jaddr, jint port, jint sport, jstring juser, jstring jpass
#define TARGS e, rt, jqr, jaddr, port, juser, jpass

/* returns the device index, or E_NODEV / E_AUTH; regtype 4 (cloud account
 * device) carries the account's credentials and is not checked against the device */
static int resolve(JNIEnv *e, int rt, jstring jqr, jstring jaddr, int port, jstring juser, jstring jpass)
{
	char qr[STR], addr[STR], user[STR], pass[STR];
	jstr(e, jqr, qr, STR); jstr(e, jaddr, addr, STR); jstr(e, juser, user, STR); jstr(e, jpass, pass, STR);
	int i = find_dev(rt, qr, addr, port);
	if (i < 0) return E_NODEV;
	if (rt != 4 && (strcmp(user, devs[i].user) || strcmp(pass, devs[i].pass))) return E_AUTH;
	return i;
}

/* ---- streams ------------------------------------------------------------------ */
static Strm *find_strm(int h, int kind)
{
	if (h <= 0) return NULL;
	for (int i = 0; i < MAXSTR; i++)
		if (strm[i].kind == kind && strm[i].h == h) return &strm[i];
	return NULL;
}

static Strm *new_strm(int kind, int dev, int ch)
{
	for (int i = 0; i < MAXSTR; i++)
		if (strm[i].kind == K_FREE) {
			Strm *s = &strm[i];
			memset(s, 0, sizeof *s);
			s->kind = kind; s->h = nextHandle++; s->dev = dev; s->ch = ch; s->flag = 1; s->speed = 1;
			return s;
		}
	return NULL;
}

/* caller holds mu; wait until the library thread is no longer inside a callback for h */
static void wait_idle(int h)
{
	if (running && pthread_equal(pthread_self(), worker)) return;
	struct timespec ts; clock_gettime(CLOCK_REALTIME, &ts); ts.tv_sec += 2;
	while (delivering == h && running)
		if (pthread_cond_timedwait(&cv, &mu, &ts)) break;
}

/* caller holds mu */
static void rec_end(Strm *s)
{
	if (!s->rec) return;
	int end = now();
	if (end <= s->recstart) end = s->recstart + 1;
	fprintf(s->rec, "end %d\n", end);
	fclose(s->rec); s->rec = NULL;
	char a[600], b[600];
	snprintf(a, sizeof a, "%s%s-%d-%d-%d-%d.rec", s->recdir, s->reckey, s->recport, s->recch, s->recstart, s->recstart);
	snprintf(b, sizeof b, "%s%s-%d-%d-%d-%d.rec", s->recdir, s->reckey, s->recport, s->recch, s->recstart, end);
	if (rename(a, b)) perror("[NetAPI stand-in] rename");
}

static void free_strm(Strm *s)
{
	if (s->kind == K_TALK && s->dev >= 0 && devs[s->dev].talk == s->h) devs[s->dev].talk = 0;
	rec_end(s);
	s->kind = K_FREE;
}

/* ---- pictures ------------------------------------------------------------------ */
static const unsigned short palette[] = { 0x9800, 0x0480, 0x0013, 0x9A60, 0x780F, 0x0410 };
static const unsigned short font[11] = { /* 3x5 digits, then ':' */
	075557, 022227, 071747, 071717, 055711, 074717, 074757, 071111, 075757, 075717, 002020 };

static void fill(unsigned short *px, int x, int y, int w, int h, unsigned short c)
{
	for (int j = y; j < y + h; j++)
		for (int i = x; i < x + w; i++)
			if (i >= 0 && i < W && j >= 0 && j < H) px[j * W + i] = c;
}

/* solid colour per device, (channel+1) white blocks, the device's clock time
 * HH:MM:SS, a moving bar; playback pictures get a white frame */
static void render(unsigned char *out, int dev, int ch, int shown, int bar, int playback)
{
	static unsigned short px[W * H];
	unsigned short bg = dev >= 0 ? palette[dev % 6] : 0x4208;
	fill(px, 0, 0, W, H, bg);
	for (int k = 0; k <= ch && k < 32; k++) fill(px, 6 + (k % 10) * 15, 6 + (k / 10) * 15, 10, 10, 0xFFFF);
	char t[9]; struct tm tm; time_t tt = shown; gmtime_r(&tt, &tm);
	snprintf(t, sizeof t, "%02d:%02d:%02d", tm.tm_hour, tm.tm_min, tm.tm_sec);
	for (int c = 0; c < 8; c++) {
		unsigned short g = font[t[c] == ':' ? 10 : t[c] - '0'];
		for (int r = 0; r < 5; r++)
			for (int q = 0; q < 3; q++)
				if (g >> ((4 - r) * 3 + (2 - q)) & 1) fill(px, 20 + c * 15 + q * 3, 62 + r * 3, 3, 3, 0xFFFF);
	}
	fill(px, bar % W, H - 20, 6, 14, 0xFFE0);
	if (playback) { fill(px, 0, 0, W, 2, 0xFFFF); fill(px, 0, H - 2, W, 2, 0xFFFF); fill(px, 0, 0, 2, H, 0xFFFF); fill(px, W - 2, 0, 2, H, 0xFFFF); }
	for (int i = 0; i < W * H; i++) { out[2 * i] = px[i] & 0xFF; out[2 * i + 1] = px[i] >> 8; } /* little endian */
}

static int dev_clock(int dev, int utc)
{
	if (dev < 0) { struct tm tm; time_t tt = utc; localtime_r(&tt, &tm); return utc + (int)tm.tm_gmtoff; }
	Dev *d = &devs[dev];
	int t = utc + d->clockoff;
	if (d->tzset) return t + d->tzoff;
	struct tm tm; time_t tt = t; localtime_r(&tt, &tm);
	return t + (int)tm.tm_gmtoff;
}

/* ---- library thread ---------------------------------------------------------------- */
enum { J_NONE, J_VIDEO, J_PLAY, J_TALK };
typedef struct { int what, h, status, dev, ch, shown, bar, sec, usec, pb, len; short talk[2048]; } Job;

/* caller holds mu; decides what stream slot i delivers this tick */
static int plan(int i, Job *j)
{
	Strm *s = &strm[i];
	memset(j, 0, offsetof(Job, talk));
	j->h = s->h; j->dev = s->dev; j->ch = s->ch;
	if (s->kind == K_LIVE) {
		if (!s->flag || s->step < 0) return 0;
		j->what = J_VIDEO;
		if (s->step == 0) { j->status = S_CONNECT; s->step++; return 1; }
		if (s->step == 1) { j->status = S_LOGIN; s->step++; return 1; }
		if (s->step == 2) {
			if (s->fail) { j->status = s->fail; s->step = -1; return 1; }
			j->status = S_START; s->step++; return 1;
		}
		int t = now();
		j->shown = dev_clock(s->dev, t); j->bar = s->frames++ * 4;
		if (s->rec) { /* about 4 KB a frame, so the file grows like a recording */
			static const char pad[4096];
			int n = fprintf(s->rec, "frame %d %d\n", t, s->frames);
			fwrite(pad, 1, sizeof pad - (n > 0 ? n : 0), s->rec); fflush(s->rec);
		}
		return 1;
	}
	if (s->kind == K_PBS || s->kind == K_LPLAY) {
		j->what = J_PLAY; j->pb = 1;
		if (s->t >= s->tend) { j->status = 255; free_strm(s); return 1; }
		j->sec = (int)s->t; j->usec = (int)((s->t - j->sec) * 1e6);
		j->shown = dev_clock(s->dev, j->sec) ; j->bar = (int)((long long)(s->t * FPS) % (W / 4)) * 4;
		s->t += (double)s->speed / FPS;
		return 1;
	}
	if (s->kind == K_TALK && s->talklen > 0) {
		j->what = J_TALK; j->len = s->talklen;
		memcpy(j->talk, s->talk, s->talklen * sizeof(short)); s->talklen = 0;
		return 1;
	}
	return 0;
}

static void run_job(JNIEnv *e, Job *j, jobject api, unsigned char *buf)
{
	int big = j->status == 0;
	if (big) render(buf, j->dev, j->ch, j->shown, j->bar, j->pb);
	if (j->what == J_TALK) {
		jbyteArray a = (*e)->NewByteArray(e, j->len * 2);
		(*e)->SetByteArrayRegion(e, a, 0, j->len * 2, (jbyte *)j->talk);
		(*e)->CallVoidMethod(e, api, mTalk, j->h, a, j->len * 2, 8000);
		check(e); (*e)->DeleteLocalRef(e, a);
		return;
	}
	int n = big ? W * H * 2 : 2, rate = W * H * 2 * FPS;
	jbyteArray a = (*e)->NewByteArray(e, n);
	(*e)->SetByteArrayRegion(e, a, 0, n, (jbyte *)buf);
	if (j->what == J_VIDEO)
		(*e)->CallVoidMethod(e, api, mVideo, j->h, a, big ? W : 0, big ? H : 0, big ? rate : 0, big ? FPS : 0, j->status);
	else
		(*e)->CallVoidMethod(e, api, mPlay, j->h, a, big ? W : 0, big ? H : 0, big ? rate : 0, big ? FPS : 0,
		                     j->sec, j->usec, j->status);
	check(e); (*e)->DeleteLocalRef(e, a);
	if (!big) return;
	/* the sound of a frame's time: 8000 Hz 16-bit mono, a square tone whose pitch tells the channel */
	static short pcm[8000 / FPS];
	for (int i = 0; i < 8000 / FPS; i++) pcm[i] = (i / (8 + 2 * j->ch)) % 2 ? 3000 : -3000;
	a = (*e)->NewByteArray(e, sizeof pcm);
	(*e)->SetByteArrayRegion(e, a, 0, sizeof pcm, (jbyte *)pcm);
	(*e)->CallVoidMethod(e, api, j->what == J_VIDEO ? mAudio : mPlayAudio, j->h, a, (jint)sizeof pcm, 8000);
	check(e); (*e)->DeleteLocalRef(e, a);
}

/* one pending alarm of a device registered on an active push key, or 0 */
static int plan_alarm(char *id, int *ch, int *type)
{
	for (int d = 0; d < ndev; d++)
		for (int a = 0; a < devs[d].nalm; a++) {
			if (devs[d].alm[a].done) continue;
			for (int k = 0; k < MAXPUSH; k++) {
				if (!push[k].on) continue;
				for (int x = 0; x < push[k].n; x++)
					if (find_qr(push[k].id[x]) == d) {
						devs[d].alm[a].done = 1; cpy(id, push[k].id[x], STR);
						*ch = devs[d].alm[a].ch; *type = devs[d].alm[a].type;
						return 1;
					}
			}
		}
	return 0;
}

static void *worker_main(void *arg)
{
	(void)arg;
	JNIEnv *e;
	if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&e, NULL) != JNI_OK) return NULL;
	static unsigned char buf[W * H * 2];
	static Job j;
	unsigned tick = 0;
	pthread_mutex_lock(&mu);
	while (running) {
		struct timespec ts; clock_gettime(CLOCK_REALTIME, &ts);
		ts.tv_nsec += TICK_MS * 1000000L;
		if (ts.tv_nsec >= 1000000000L) { ts.tv_sec++; ts.tv_nsec -= 1000000000L; }
		pthread_cond_timedwait(&cv, &mu, &ts);
		for (int i = 0; i < MAXSTR && running; i++) {
			if (strm[i].kind == K_FREE || !plan(i, &j)) continue;
			jobject api = gApi ? (*e)->NewLocalRef(e, gApi) : NULL;
			delivering = j.h;
			pthread_mutex_unlock(&mu);
			if (api) { run_job(e, &j, api, buf); (*e)->DeleteLocalRef(e, api); }
			pthread_mutex_lock(&mu);
			delivering = 0;
			pthread_cond_broadcast(&cv);
		}
		if (++tick % FPS == 0 && running) {
			char id[STR]; int ch, type;
			if (gApi && plan_alarm(id, &ch, &type)) {
				jobject api = (*e)->NewLocalRef(e, gApi);
				pthread_mutex_unlock(&mu);
				jstring s = (*e)->NewStringUTF(e, id);
				/* 2nd alarm id, 3rd time (epoch s), 4th channel (0-based), 5th type */
				(*e)->CallVoidMethod(e, api, mAlarm, 0, s, now(), ch, type);
				check(e); (*e)->DeleteLocalRef(e, s); (*e)->DeleteLocalRef(e, api);
				pthread_mutex_lock(&mu);
			}
		}
	}
	pthread_mutex_unlock(&mu);
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

/* ---- JNI: lifecycle ------------------------------------------------------------------ */
#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_garladex_issmobile_NetApi_##name
#define SELF JNIEnv *e, jobject self

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *r) { (void)r; jvm = vm; return JNI_VERSION_1_6; }

/* caches the NetApi class, its gNetApi instance and the callback ids (from the
 * Java thread, so the app's class loader is used); loads the data file once */
FN(jboolean, Init)(JNIEnv *e, jclass cls)
{
	pthread_mutex_lock(&mu);
	if (gCls) (*e)->DeleteGlobalRef(e, gCls);
	if (gApi) (*e)->DeleteGlobalRef(e, gApi);
	gCls = (*e)->NewGlobalRef(e, cls); gApi = NULL;
	jfieldID f = (*e)->GetStaticFieldID(e, cls, "gNetApi", "Lcom/garladex/issmobile/NetApi;");
	jobject o = f ? (*e)->GetStaticObjectField(e, cls, f) : NULL;
	check(e);
	if (o) gApi = (*e)->NewGlobalRef(e, o);
	mVideo = (*e)->GetMethodID(e, cls, "showVideo", "(I[BIIIII)V");
	mTalk = (*e)->GetMethodID(e, cls, "showTalk", "(I[BII)V");
	mAudio = (*e)->GetMethodID(e, cls, "showAudio", "(I[BII)V");
	mPlayAudio = (*e)->GetMethodID(e, cls, "showPlayBackAudio", "(I[BII)V");
	mPlay = (*e)->GetMethodID(e, cls, "showPlayBack", "(I[BIIIIIII)V");
	mAlarm = (*e)->GetMethodID(e, cls, "showAlarm", "(ILjava/lang/String;III)V");
	check(e);
	if (!loaded) { loaded = 1; srand((unsigned)time(NULL) ^ (unsigned)getpid()); load_data(); }
	int ok = 1;
	if (!running) {
		running = 1;
		if (pthread_create(&worker, NULL, worker_main, NULL)) { running = 0; ok = 0; }
	}
	pthread_mutex_unlock(&mu);
	return ok ? JNI_TRUE : JNI_FALSE;
}

FN(jboolean, Done)(JNIEnv *e, jclass cls)
{
	(void)e; (void)cls;
	pthread_mutex_lock(&mu);
	int was = running;
	running = 0;
	pthread_cond_broadcast(&cv);
	pthread_mutex_unlock(&mu);
	if (was && !pthread_equal(pthread_self(), worker)) pthread_join(worker, NULL);
	pthread_mutex_lock(&mu);
	for (int i = 0; i < MAXSTR; i++) if (strm[i].kind != K_FREE) free_strm(&strm[i]);
	pthread_mutex_unlock(&mu);
	return JNI_TRUE;
}

/* ---- JNI: device calls --------------------------------------------------------------- */
FN(jint, GetAbility)(SELF, TUPLE, jobject info)
{
	(void)self; (void)sport;
	int d = resolve(TARGS);
	if (d < 0) return d;
	jclass c = (*e)->GetObjectClass(e, info);
	jfieldID fc = (*e)->GetFieldID(e, c, "channelnum", "I");
	jfieldID fa = (*e)->GetFieldID(e, c, "alarm_id", "Ljava/lang/String;");
	check(e);
	if (fc) (*e)->SetIntField(e, info, fc, devs[d].nch);
	if (fa) (*e)->SetObjectField(e, info, fa, (*e)->NewStringUTF(e, devs[d].alarmid));
	return devs[d].nch;
}

FN(jint, GetChannelNum2)(SELF, TUPLE) { (void)self; (void)sport; int d = resolve(TARGS); return d < 0 ? d : devs[d].nch; }
FN(jint, GetAlarmOutNum2)(SELF, TUPLE) { (void)self; (void)sport; int d = resolve(TARGS); return d < 0 ? d : devs[d].nout; }

/* reads the output bits: info[i/8] bit i%8 = output i */
FN(jint, GetAlarmOut2)(SELF, TUPLE, jcharArray info)
{
	(void)self; (void)sport;
	int d = resolve(TARGS);
	if (d < 0) return d;
	jchar v[8]; int n = info ? (*e)->GetArrayLength(e, info) : 0;
	if (n > 8) n = 8;
	pthread_mutex_lock(&mu);
	for (int i = 0; i < 8; i++) v[i] = devs[d].outs[i];
	pthread_mutex_unlock(&mu);
	if (n) (*e)->SetCharArrayRegion(e, info, 0, n, v);
	return 0;
}

/* writes the output bits (masked to the device's output count) */
FN(jint, SetAlarmOut2)(SELF, TUPLE, jcharArray info)
{
	(void)self; (void)sport;
	int d = resolve(TARGS);
	if (d < 0) return d;
	jchar v[8] = {0}; int n = info ? (*e)->GetArrayLength(e, info) : 0;
	if (n > 8) n = 8;
	if (n) (*e)->GetCharArrayRegion(e, info, 0, n, v);
	pthread_mutex_lock(&mu);
	for (int i = 0; i < 8; i++) {
		int keep = devs[d].nout - i * 8;
		unsigned mask = keep >= 8 ? 0xFF : keep <= 0 ? 0 : (1u << keep) - 1;
		devs[d].outs[i] = v[i] & mask;
	}
	pthread_mutex_unlock(&mu);
	return 0;
}

FN(jint, SyncTime)(SELF, TUPLE, jint utc, jint tzq, jint dst)
{
	(void)self; (void)sport;
	int d = resolve(TARGS);
	if (d < 0) return d;
	pthread_mutex_lock(&mu);
	devs[d].clockoff = utc - now(); devs[d].tzoff = tzq * 15 * 60 + dst * 3600; devs[d].tzset = 1;
	pthread_mutex_unlock(&mu);
	return 0;
}

FN(jint, ControlPTZ2)(SELF, TUPLE, jint ch, jint cmd, jint speed)
{
	(void)self; (void)sport; (void)cmd; (void)speed;
	int d = resolve(TARGS);
	if (d < 0) return d;
	return ch >= 0 && ch < devs[d].nch ? 0 : E_CHAN;
}

FN(jint, SetWorkMode)(SELF, TUPLE, jint mode)
{
	(void)self; (void)sport;
	int d = resolve(TARGS);
	if (d < 0) return d;
	devs[d].workmode = mode;
	return 0;
}

FN(jint, GetWorkMode)(SELF, TUPLE) { (void)self; (void)sport; int d = resolve(TARGS); return d < 0 ? d : devs[d].workmode; }

FN(jint, GetTalkType2)(SELF, TUPLE, jobject info)
{
	(void)self; (void)sport;
	int d = resolve(TARGS);
	if (d < 0) return d;
	jclass c = (*e)->GetObjectClass(e, info);
	jmethodID m = (*e)->GetMethodID(e, c, "setVoiceInfo", "(IIII)V");
	if (!m) { check(e); return 0; }
	(*e)->CallVoidMethod(e, info, m, 8000, 16, 0, 320); /* 8 kHz, 16 bit PCM, 320 samples a packet */
	check(e);
	return 1;
}

FN(jint, StartTalk2)(SELF, TUPLE)
{
	(void)self; (void)sport;
	int d = resolve(TARGS);
	if (d < 0) return d;
	pthread_mutex_lock(&mu);
	int r = E_TALK;
	if (!devs[d].talk) {
		Strm *s = new_strm(K_TALK, d, 0);
		r = s ? (devs[d].talk = s->h) : E_MAXCONN;
	}
	pthread_mutex_unlock(&mu);
	return r;
}

/* the simulated device echoes what it hears back through showTalk */
FN(jint, SendTalk)(SELF, jint h, jshortArray data, jint len, jint rate, jint per)
{
	(void)self; (void)rate; (void)per;
	int n = data ? (*e)->GetArrayLength(e, data) : 0;
	if (len < n) n = len;
	if (n > 2048) n = 2048;
	if (n < 0) n = 0;
	short tmp[2048];
	if (n) (*e)->GetShortArrayRegion(e, data, 0, n, tmp);
	pthread_mutex_lock(&mu);
	Strm *s = find_strm(h, K_TALK);
	if (s) { memcpy(s->talk, tmp, n * sizeof(short)); s->talklen = n; }
	pthread_mutex_unlock(&mu);
	return s ? 0 : E_FAIL;
}

FN(jint, StopTalk)(SELF, jint h)
{
	(void)e; (void)self;
	pthread_mutex_lock(&mu);
	Strm *s = find_strm(h, K_TALK);
	if (s) { free_strm(s); wait_idle(h); }
	pthread_mutex_unlock(&mu);
	return 0;
}

/* ---- JNI: live video ---------------------------------------------------------------------- */
FN(jint, LivePlay2)(SELF, TUPLE, jint ch, jint streamType)
{
	(void)self; (void)sport; (void)streamType;
	int d = resolve(TARGS), fail = 0;
	if (d == E_NODEV) fail = 242;
	else if (d == E_AUTH) fail = 245;
	else if (ch < 0 || ch >= devs[d].nch) fail = 250;
	pthread_mutex_lock(&mu);
	Strm *s = new_strm(K_LIVE, d < 0 ? -1 : d, ch);
	if (s) s->fail = fail;
	int r = s ? s->h : E_MAXCONN;
	pthread_mutex_unlock(&mu);
	return r;
}

FN(jboolean, StopLivePlay)(SELF, jint h)
{
	(void)e; (void)self;
	pthread_mutex_lock(&mu);
	Strm *s = find_strm(h, K_LIVE);
	if (s) { free_strm(s); wait_idle(h); }
	pthread_mutex_unlock(&mu);
	return s ? JNI_TRUE : JNI_FALSE;
}

/* 0 pauses the stream's frames, anything else resumes them */
FN(jint, SetLiveFlag)(SELF, jint h, jint flag)
{
	(void)e; (void)self;
	pthread_mutex_lock(&mu);
	Strm *s = find_strm(h, K_LIVE);
	if (s) s->flag = flag != 0;
	pthread_mutex_unlock(&mu);
	return 0;
}

/* ---- JNI: local recording ------------------------------------------------------------------ */
/* writes <dir><key>-<port>-<channel>-<start>-<start>.rec; LocalRecordEnd renames it with the end */
FN(jint, LocalRecordStart)(SELF, jint h, jstring jkey, jstring jnick, jint ch, jint ch2, jint port, jstring jdir)
{
	(void)self; (void)jnick; (void)ch2;
	char key[STR], dir[400], path[600];
	jstr(e, jkey, key, STR); jstr(e, jdir, dir, sizeof dir - 2);
	if (!*dir || !*key) return E_FAIL;
	if (dir[strlen(dir) - 1] != '/') strcat(dir, "/");
	pthread_mutex_lock(&mu);
	Strm *s = find_strm(h, K_LIVE);
	int r = 0;
	if (!s || s->step < 3 || s->fail) r = E_FAIL;
	else if (!s->rec) {
		s->recstart = now(); s->recport = port; s->recch = ch;
		cpy(s->recdir, dir, sizeof s->recdir); cpy(s->reckey, key, STR);
		snprintf(path, sizeof path, "%s%s-%d-%d-%d-%d.rec", dir, key, port, ch, s->recstart, s->recstart);
		s->rec = fopen(path, "w");
		if (!s->rec) r = E_FAIL;
		else fprintf(s->rec, "NetAPI stand-in recording\nkey %s\nport %d\nchannel %d\nstart %d\n", key, port, ch, s->recstart);
	}
	pthread_mutex_unlock(&mu);
	return r;
}

FN(jint, LocalRecordEnd)(SELF, jint h)
{
	(void)e; (void)self;
	pthread_mutex_lock(&mu);
	Strm *s = find_strm(h, K_LIVE);
	if (s) rec_end(s);
	pthread_mutex_unlock(&mu);
	return 0;
}

/* parses "<key>-<port>-<ch>-<start>-<end>.rec"; 0 when the name does not fit */
static int parse_rec(const char *name, char *key, int *port, int *ch, int *start, int *end)
{
	char b[400]; cpy(b, name, sizeof b);
	size_t l = strlen(b);
	if (l < 5 || strcmp(b + l - 4, ".rec")) return 0;
	b[l - 4] = 0;
	int v[4];
	for (int k = 3; k >= 0; k--) {
		char *p = strrchr(b, '-');
		if (!p) return 0;
		v[k] = atoi(p + 1); *p = 0;
	}
	cpy(key, b, STR); *port = v[0]; *ch = v[1]; *start = v[2]; *end = v[3];
	return *b != 0;
}

/* plays a local .rec from time t: file = absolute path, or dir+path, or the .rec in dir covering t */
FN(jint, LocalRecordPlay)(SELF, jstring jdir, jstring jpath, jint t)
{
	(void)self;
	char dir[400], path[400], name[400] = "", key[STR];
	int port = 0, ch = 0, st = 0, en = 0, found = 0;
	jstr(e, jdir, dir, sizeof dir); jstr(e, jpath, path, sizeof path);
	if (*path) {
		const char *b = strrchr(path, '/');
		char full[820];
		if (path[0] == '/') cpy(full, path, sizeof full); else snprintf(full, sizeof full, "%s/%s", dir, path);
		struct stat sb;
		if (!stat(full, &sb)) { cpy(name, b ? b + 1 : path, sizeof name); found = parse_rec(name, key, &port, &ch, &st, &en); }
	}
	if (!found && *dir) {
		DIR *dd = opendir(dir);
		struct dirent *de;
		while (dd && (de = readdir(dd))) {
			char k[STR]; int p, c, s0, e0;
			if (parse_rec(de->d_name, k, &p, &c, &s0, &e0) && s0 <= t && t < e0 && (!found || s0 > st)) {
				found = 1; cpy(key, k, STR); port = p; ch = c; st = s0; en = e0;
			}
		}
		if (dd) closedir(dd);
	}
	if (!found || en <= st) return E_FAIL;
	pthread_mutex_lock(&mu);
	for (int i = 0; i < MAXSTR; i++)
		if (strm[i].kind == K_LPLAY) { int h = strm[i].h; free_strm(&strm[i]); wait_idle(h); }
	int d = find_dev(0, key, key, port);
	if (d < 0) d = find_dev(3, key, key, port);
	Strm *s = new_strm(K_LPLAY, d, ch);
	int r = E_MAXCONN;
	if (s) { s->t = t > st && t < en ? t : st; s->tend = en; r = s->h; }
	pthread_mutex_unlock(&mu);
	return r;
}

FN(jint, LocalRecordPlayEnd)(SELF)
{
	(void)e; (void)self;
	pthread_mutex_lock(&mu);
	for (int i = 0; i < MAXSTR; i++)
		if (strm[i].kind == K_LPLAY) { int h = strm[i].h; free_strm(&strm[i]); wait_idle(h); }
	pthread_mutex_unlock(&mu);
	return 0;
}

/* ---- JNI: remote recordings and logs ------------------------------------------------------------ */
/* args by position: mask (1 timer, 2 alarm, 4 manual, 0xFF all), sub-type flags, window start,
 * window end (epoch s), channel (0-based); 38 ints per record */
FN(jint, SearchRecords)(SELF, TUPLE, jint mask, jint flags, jint ws, jint we, jint ch, jintArray info)
{
	(void)self; (void)sport;
	int d = resolve(TARGS);
	if (d < 0) return d;
	if (ch < 0 || ch >= devs[d].nch) return E_CHAN;
	int cap = info ? (*e)->GetArrayLength(e, info) / 38 : 0, n = 0;
	Rec *hit[MAXREC];
	pthread_mutex_lock(&mu);
	lastDev = d; lastCh = ch;
	pthread_mutex_unlock(&mu);
	for (int i = 0; i < devs[d].nrec; i++) {
		Rec *r = &devs[d].rec[i];
		if (r->ch != ch || r->end <= ws || r->start >= we) continue;
		if (mask != 0xFF && !(r->type & mask)) continue;
		if (flags && !(r->sub & flags)) continue;
		int k = n++;
		while (k > 0 && hit[k - 1]->start > r->start) { hit[k] = hit[k - 1]; k--; }
		hit[k] = r;
	}
	if (n > cap) n = cap;
	for (int i = 0; i < n; i++) {
		jint v[38] = {0};
		v[0] = hit[i]->start; v[1] = hit[i]->end; v[2] = (hit[i]->end - hit[i]->start) / 60 + 1;
		v[3] = ch; v[4] = hit[i]->type; v[5] = hit[i]->sub; v[6] = d; v[7] = ch;
		(*e)->SetIntArrayRegion(e, info, i * 38, 38, v);
	}
	return n;
}

/* args by position: start, end (epoch s), speed, channel (0-based); the device comes from the
 * tuple or, when that names no device, from the last SearchRecords call */
FN(jint, StartPbs)(SELF, TUPLE, jint st, jint en, jint speed, jint ch, jint mask, jint ttype, jintArray map)
{
	(void)self; (void)sport; (void)mask; (void)ttype; (void)map;
	int d = resolve(TARGS);
	pthread_mutex_lock(&mu);
	if (d == E_NODEV && lastDev >= 0) { d = lastDev; if (ch < 0 || ch >= devs[d].nch) ch = lastCh; }
	int r = d;
	if (d >= 0) {
		if (ch < 0 || ch >= devs[d].nch) ch = 0;
		Strm *s = en > st ? new_strm(K_PBS, d, ch) : NULL;
		r = en <= st ? E_FAIL : s ? s->h : E_MAXCONN;
		if (s) { s->t = st; s->tend = en; s->speed = speed > 1 ? (speed > 16 ? 16 : speed) : 1; }
	}
	pthread_mutex_unlock(&mu);
	return r;
}

FN(jint, StopPbs)(SELF, jint h)
{
	(void)e; (void)self;
	pthread_mutex_lock(&mu);
	Strm *s = find_strm(h, K_PBS);
	if (s) { free_strm(s); wait_idle(h); }
	pthread_mutex_unlock(&mu);
	return 0;
}

/* args by position: window start, window end (epoch s); 23 ints per entry */
FN(jint, SearchLogs2)(SELF, TUPLE, jint ws, jint we, jintArray info)
{
	(void)self; (void)sport;
	int d = resolve(TARGS);
	if (d < 0) return d;
	int cap = info ? (*e)->GetArrayLength(e, info) / 23 : 0, n = 0;
	for (int i = 0; i < devs[d].nlog && n < cap; i++) {
		Log *l = &devs[d].log[i];
		if (l->time < ws || l->time > we) continue;
		jint v[23] = {0};
		v[0] = l->time; v[1] = l->type; v[2] = i + 1; v[3] = l->ch;
		v[5] = l->type >= 1 && l->type <= 4 ? l->type : 0; /* alarm kind of alarm entries */
		v[6] = 0x0100007F; /* 127.0.0.1, first octet in the low byte */
		for (int b = 0; b < 63 && l->text[b]; b++) v[7 + b / 4] |= (unsigned char)l->text[b] << (8 * (b % 4));
		(*e)->SetIntArrayRegion(e, info, n * 23, 23, v);
		n++;
	}
	return n;
}

FN(jint, SearchDevice)(SELF, jobject list, jobject tmpl)
{
	(void)self;
	if (!list || !tmpl) return 0;
	jclass c = (*e)->GetObjectClass(e, tmpl);
	jmethodID ctor = (*e)->GetMethodID(e, c, "<init>", "(ILjava/lang/String;III)V");
	if (!ctor) { check(e); return E_FAIL; }
	int n = 0;
	for (int i = 0; i < ndev; i++) {
		Dev *d = &devs[i];
		if (d->regtype != 0 && d->regtype != 1 && d->regtype != 2 && d->regtype != 5) continue;
		jstring ip = (*e)->NewStringUTF(e, d->addr);
		jobject o = (*e)->NewObject(e, c, ctor, d->regtype, ip, d->port, d->sport, d->nch);
		check(e);
		if (o) { list_add(e, list, o); n++; (*e)->DeleteLocalRef(e, o); }
		(*e)->DeleteLocalRef(e, ip);
	}
	return n;
}

/* ---- JNI: cloud account (sign-in service stand-in, memory only) ----------------------------------- */
typedef struct { char user[STR], email[STR], pass[STR], mobile[STR]; } U;

static void get_user(JNIEnv *e, jobject o, U *u)
{
	fstr(e, o, "username", u->user, STR); fstr(e, o, "email", u->email, STR);
	fstr(e, o, "password", u->pass, STR); fstr(e, o, "mobile", u->mobile, STR);
}

static int find_acc(const char *name)
{
	for (int i = 0; *name && i < nacc; i++)
		if (!strcmp(accs[i].user, name) || !strcmp(accs[i].mobile, name) || !strcmp(accs[i].email, name)) return i;
	return -1;
}

static int find_acc_u(U *u)
{
	int a = find_acc(u->user);
	return a >= 0 ? a : find_acc(u->mobile) >= 0 ? find_acc(u->mobile) : find_acc(u->email);
}

/* caller holds mu: the account must be the logged-in one and the password must match */
static int logged(U *u)
{
	int a = find_acc_u(u);
	return a >= 0 && a == session && !strcmp(accs[a].pass, u->pass) ? a : E_LOGIN;
}

static int new_code(const char *who, const char *who2, int reset, const char *what)
{
	int k = 0;
	while (k < nsms && !(sms[k].reset == reset && !strcmp(sms[k].who, who))) k++;
	if (k == nsms) { if (nsms < MAXSMS) nsms++; else k = 0; }
	cpy(sms[k].who, who, STR); cpy(sms[k].who2, who2, STR);
	sms[k].reset = reset; sms[k].code = 100000 + rand() % 900000;
	fprintf(stderr, "[NetAPI stand-in] SMS to %s: your %s code is %06d\n", *who2 ? who2 : who, what, sms[k].code);
	fflush(stderr);
	/* tests read the codes from the file named by NETAPI_SMS_FILE, where set */
	FILE *sf = getenv("NETAPI_SMS_FILE") ? fopen(getenv("NETAPI_SMS_FILE"), "a") : NULL;
	if (sf) { fprintf(sf, "SMS to %s: your %s code is %06d\n", *who2 ? who2 : who, what, sms[k].code); fclose(sf); }
	return 0;
}

static int take_code(const char *a, const char *b, int reset, const char *code)
{
	for (int k = 0; k < nsms; k++)
		if (sms[k].reset == reset && atoi(code) == sms[k].code && *code &&
		    ((*a && (!strcmp(sms[k].who, a) || !strcmp(sms[k].who2, a))) || (*b && (!strcmp(sms[k].who, b) || !strcmp(sms[k].who2, b))))) {
			sms[k] = sms[--nsms];
			return 1;
		}
	return 0;
}

FN(jint, GetSmsReg)(SELF, jobject user)
{
	(void)self; U u; get_user(e, user, &u);
	if (!*u.user && !*u.mobile) return E_ARG;
	pthread_mutex_lock(&mu);
	int r = find_acc(u.user) >= 0 || find_acc(u.mobile) >= 0 ? E_EXISTS : new_code(*u.user ? u.user : u.mobile, u.mobile, 0, "registration");
	pthread_mutex_unlock(&mu);
	return r;
}

FN(jint, UserReg)(SELF, jobject user, jstring jcode)
{
	(void)self; U u; char code[STR];
	get_user(e, user, &u); jstr(e, jcode, code, STR);
	if (!*u.user || !*u.pass) return E_ARG;
	pthread_mutex_lock(&mu);
	int r = 0;
	if (find_acc(u.user) >= 0 || find_acc(u.mobile) >= 0) r = E_EXISTS;
	else if (nacc >= MAXACC) r = E_ARG;
	else if (!take_code(u.user, u.mobile, 0, code)) r = E_SMS;
	else {
		Acc *a = &accs[nacc++]; memset(a, 0, sizeof *a);
		cpy(a->user, u.user, STR); cpy(a->pass, u.pass, STR);
		cpy(a->mobile, *u.mobile ? u.mobile : u.user, STR); cpy(a->email, *u.email ? u.email : u.user, STR);
	}
	pthread_mutex_unlock(&mu);
	return r;
}

FN(jint, GetSmsPswd)(SELF, jobject user)
{
	(void)self; U u; get_user(e, user, &u);
	pthread_mutex_lock(&mu);
	int a = find_acc_u(&u);
	int r = a < 0 ? E_NOUSER : new_code(accs[a].user, accs[a].mobile, 1, "password reset");
	pthread_mutex_unlock(&mu);
	return r;
}

/* user.password = the new password, code = the SMS code */
FN(jint, ResetPswd)(SELF, jobject user, jstring jcode)
{
	(void)self; U u; char code[STR];
	get_user(e, user, &u); jstr(e, jcode, code, STR);
	pthread_mutex_lock(&mu);
	int a = find_acc_u(&u), r = 0;
	if (a < 0) r = E_NOUSER;
	else if (!*u.pass) r = E_ARG;
	else if (!take_code(accs[a].user, accs[a].mobile, 1, code)) r = E_SMS;
	else cpy(accs[a].pass, u.pass, STR);
	pthread_mutex_unlock(&mu);
	return r;
}

/* user.password = the old password, jnew = the new one */
FN(jint, ChangePswd)(SELF, jobject user, jstring jnew)
{
	(void)self; U u; char np[STR];
	get_user(e, user, &u); jstr(e, jnew, np, STR);
	pthread_mutex_lock(&mu);
	int a = find_acc_u(&u), r = 0;
	if (a < 0) r = E_NOUSER;
	else if (strcmp(accs[a].pass, u.pass)) r = E_LOGIN;
	else if (!*np) r = E_ARG;
	else cpy(accs[a].pass, np, STR);
	pthread_mutex_unlock(&mu);
	return r;
}

FN(jint, CloudUserLogin)(SELF, jobject user)
{
	(void)self; U u; get_user(e, user, &u);
	pthread_mutex_lock(&mu);
	int a = find_acc_u(&u);
	session = a >= 0 && !strcmp(accs[a].pass, u.pass) ? a : -1;
	int r = session >= 0 ? 0 : E_LOGIN;
	pthread_mutex_unlock(&mu);
	return r;
}

FN(jint, CloudUserLogout)(SELF)
{
	(void)e; (void)self;
	pthread_mutex_lock(&mu); session = -1; pthread_mutex_unlock(&mu);
	return 0;
}

FN(jint, GetDevicesList)(SELF, jobject user, jobject list, jobject tmpl)
{
	(void)self; U u; get_user(e, user, &u);
	if (!list || !tmpl) return E_ARG;
	jclass c = (*e)->GetObjectClass(e, tmpl);
	jmethodID ctor = (*e)->GetMethodID(e, c, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
	if (!ctor) { check(e); return E_ARG; }
	Acc copy;
	pthread_mutex_lock(&mu);
	int a = logged(&u);
	if (a >= 0) copy = accs[a];
	pthread_mutex_unlock(&mu);
	if (a < 0) return a;
	jmethodID clear = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, list), "clear", "()V");
	if (clear) (*e)->CallVoidMethod(e, list, clear);
	check(e);
	for (int i = 0; i < copy.n; i++) {
		jstring n = (*e)->NewStringUTF(e, copy.name[i]), id = (*e)->NewStringUTF(e, copy.id[i]);
		jobject o = (*e)->NewObject(e, c, ctor, n, id);
		check(e);
		if (o) { list_add(e, list, o); (*e)->DeleteLocalRef(e, o); }
		(*e)->DeleteLocalRef(e, n); (*e)->DeleteLocalRef(e, id);
	}
	return copy.n;
}

/* add or rename; the id must be the QR id of a device of the data file */
FN(jint, AddCloudDevice)(SELF, jobject user, jobject dev)
{
	(void)self; U u; char id[STR], name[STR];
	get_user(e, user, &u); fstr(e, dev, "id", id, STR); fstr(e, dev, "device_name", name, STR);
	pthread_mutex_lock(&mu);
	int a = logged(&u), r = 0;
	if (a < 0) r = a;
	else if (find_dev(4, id, "", 0) < 0) r = E_CLOUDID;
	else {
		Acc *ac = &accs[a]; int k = 0;
		while (k < ac->n && strcmp(ac->id[k], id)) k++;
		if (k == ac->n && ac->n < MAXCLD) ac->n++;
		if (k < ac->n) { cpy(ac->id[k], id, STR); cpy(ac->name[k], *name ? name : id, STR); }
	}
	pthread_mutex_unlock(&mu);
	return r;
}

FN(jint, DelCloudDevice)(SELF, jobject user, jobject dev)
{
	(void)self; U u; char id[STR];
	get_user(e, user, &u); fstr(e, dev, "id", id, STR);
	pthread_mutex_lock(&mu);
	int a = logged(&u);
	if (a >= 0) {
		Acc *ac = &accs[a];
		for (int k = 0; k < ac->n; k++)
			if (!strcmp(ac->id[k], id)) {
				ac->n--; cpy(ac->id[k], ac->id[ac->n], STR); cpy(ac->name[k], ac->name[ac->n], STR); break;
			}
	}
	pthread_mutex_unlock(&mu);
	return a < 0 ? a : 0;
}

/* ---- JNI: push registrations (per push key) ------------------------------------------------------ */
static Push *find_push(const char *key, int create)
{
	if (!*key) return NULL;
	for (int i = 0; i < MAXPUSH; i++) if (push[i].key[0] && !strcmp(push[i].key, key)) return &push[i];
	if (!create) return NULL;
	for (int i = 0; i < MAXPUSH; i++)
		if (!push[i].key[0]) { memset(&push[i], 0, sizeof push[i]); cpy(push[i].key, key, sizeof push[i].key); return &push[i]; }
	return NULL;
}

static int push_onoff(JNIEnv *e, jstring jkey, int on)
{
	char key[128]; jstr(e, jkey, key, sizeof key);
	pthread_mutex_lock(&mu);
	Push *p = find_push(key, 1);
	if (p) p->on = on;
	pthread_mutex_unlock(&mu);
	return p ? 0 : E_ARG;
}

FN(jint, StartPush)(SELF, jstring key) { (void)self; return push_onoff(e, key, 1); }
FN(jint, StopPush)(SELF, jstring key) { (void)self; return push_onoff(e, key, 0); }

FN(jint, AddPushDevice)(SELF, jstring jkey, jstring jid)
{
	(void)self; char key[128], id[STR];
	jstr(e, jkey, key, sizeof key); jstr(e, jid, id, STR);
	pthread_mutex_lock(&mu);
	int r = 0;
	Push *p = find_push(key, 1);
	if (!p) r = E_ARG;
	else if (find_qr(id) < 0) r = E_NODEV;
	else {
		int k = 0;
		while (k < p->n && strcmp(p->id[k], id)) k++;
		if (k == p->n) { if (p->n < MAXPID) cpy(p->id[p->n++], id, STR); else r = E_ARG; }
	}
	pthread_mutex_unlock(&mu);
	return r;
}

FN(jint, DelPushDevice)(SELF, jstring jkey, jstring jid)
{
	(void)self; char key[128], id[STR];
	jstr(e, jkey, key, sizeof key); jstr(e, jid, id, STR);
	pthread_mutex_lock(&mu);
	Push *p = find_push(key, 0);
	for (int k = 0; p && k < p->n; k++)
		if (!strcmp(p->id[k], id)) { p->n--; cpy(p->id[k], p->id[p->n], STR); break; }
	pthread_mutex_unlock(&mu);
	return 0;
}

FN(jint, GetPushDevices)(SELF, jstring jkey, jobject list, jobject tmpl)
{
	(void)self; char key[128];
	jstr(e, jkey, key, sizeof key);
	if (!list || !tmpl) return 0;
	Push copy; int have = 0;
	pthread_mutex_lock(&mu);
	Push *p = find_push(key, 0);
	if (p) { copy = *p; have = 1; }
	pthread_mutex_unlock(&mu);
	if (!have) return 0;
	jclass c = (*e)->GetObjectClass(e, tmpl);
	jmethodID ctor = (*e)->GetMethodID(e, c, "<init>", "(IIIILjava/lang/String;)V");
	check(e);
	jfieldID f = (*e)->GetFieldID(e, c, "alarmId", "Ljava/lang/String;");
	check(e);
	for (int i = 0; i < copy.n; i++) {
		jstring s = (*e)->NewStringUTF(e, copy.id[i]);
		jobject o = ctor ? (*e)->NewObject(e, c, ctor, 0, 0, 0, 0, s) : (*e)->AllocObject(e, c);
		check(e);
		if (o && f) (*e)->SetObjectField(e, o, f, s);
		if (o) { list_add(e, list, o); (*e)->DeleteLocalRef(e, o); }
		(*e)->DeleteLocalRef(e, s);
	}
	return copy.n;
}

/* ---- natives that nothing calls ------------------------------------------------------------------ */
FN(jint, GetOnlineStatus)(SELF, jint id) { (void)e; (void)self; (void)id; return 0; }
FN(jint, GetStreamStatus)(SELF, jint h) { (void)e; (void)self; (void)h; return 0; }
FN(jint, SetStreamLevel)(SELF, jint h, jint l) { (void)e; (void)self; (void)h; (void)l; return 0; }
FN(jint, SetBuffer)(SELF, jint ms) { (void)e; (void)self; (void)ms; return 0; }
FN(jint, SearchLogs)(SELF, TUPLE, jint a, jint b, jintArray info)
{ (void)e; (void)self; (void)rt; (void)jqr; (void)jaddr; (void)port; (void)sport; (void)juser; (void)jpass; (void)a; (void)b; (void)info; return 0; }
