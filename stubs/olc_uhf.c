/*
 * Stand-in for libOLC_UHF, the vendor's native driver of the UHF module and the 1804 board.
 * Neither the driver nor the hardware is here: this file implements the native_* methods that
 * com.velderel.uhf.server.UhfService declares, on a module simulated in memory whose tags and
 * 1804 frames come from a field file ($OLC_UHF_FIELD, else stubs/field.txt). See README.md.
 * Success is 0, a count or the value asked for; a failure is a negative code (errors[] below).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(type, name, ...) JNIEXPORT type JNICALL \
	Java_com_velderel_uhf_server_UhfService_native_1##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define READY int err = ready(); if (err) return err
#define MAXW 32       /* words in a 6C bank */
#define MAXTAGS 64
#define MEM6B 224     /* bytes of a 6B tag */
#define FIFO 1024

enum { ERR_CLOSED = -1, ERR_POWER = -2, ERR_PARAM = -3, ERR_NOTAG = -4, ERR_RANGE = -5,
	ERR_PASSWORD = -6, ERR_LOCKED = -7, ERR_LENGTH = -8, ERR_FIELD = -9 };
static const char *errors[] = { "success", "module is not open", "module is powered off",
	"parameter out of range", "no tag answered", "address past the end of the memory bank",
	"wrong password", "memory is locked", "length does not fit the buffer",
	"field file cannot be read" };
/* channels of each region: 1 China 900 MHz, 2 US, 3 Europe, 4 China 800 MHz, 6 Korea */
static const int channels[7] = { 0, 20, 52, 15, 20, 0, 32 };

/* banks 0 reserved, 1 EPC, 2 TID, 3 USER; lock[] of areas 0 kill, 1 access, 2 EPC, 3 TID, 4 USER:
 * bit 1 locked, bit 0 permanent */
typedef struct { unsigned short w[4][MAXW]; int words[4], lock[5], killed; } Tag6C;
typedef struct { unsigned char mem[MEM6B], locked[MEM6B]; } Tag6B;
typedef struct { unsigned char b[MAXTAGS][128]; int n, pos; } Queue;

static struct {
	int opened, q, region, channel, hopping, power, carrier, mixer, ifamp, thrd;
	int iodir[4], iolevel[4];
	int selbank, selptr, sellen, selmode, rounds;
	unsigned char selmask[32];
	Tag6C t6c[MAXTAGS];
	Tag6B t6b[16];
	int n6c, n6b;
	char frames[64][128];
	int nframes, nextframe, acks, interval, alarm;
	long lastframe;
	unsigned char port[FIFO], driver[FIFO];
	int nport, ndriver;
} m;
static Queue epcs, tids, uids;
static int powered = 1;
static char software[32] = "1.0";
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

static int ready(void) { return !powered ? ERR_POWER : !m.opened ? ERR_CLOSED : 0; }

static int len(JNIEnv *env, jbyteArray a) { return a ? (*env)->GetArrayLength(env, a) : 0; }

static int get(JNIEnv *env, jbyteArray a, int off, int n, void *out) {
	if (off < 0 || n < 0 || off + n > len(env, a)) return ERR_LENGTH;
	(*env)->GetByteArrayRegion(env, a, off, n, out);
	return 0;
}

static int put(JNIEnv *env, jbyteArray a, int off, int n, const void *in) {
	if (off < 0 || n < 0 || off + n > len(env, a)) return ERR_LENGTH;
	(*env)->SetByteArrayRegion(env, a, off, n, in);
	return 0;
}

static int hex(const char *s, unsigned char *out, int max) {
	unsigned v;
	int n = 0;
	while (s && n < max && sscanf(s + 2 * n, "%2x", &v) == 1) out[n++] = v;
	return n;
}

static int words(unsigned short *w, const char *s, int max) {
	unsigned char b[2 * MAXW];
	int i, n = hex(s, b, 2 * max);
	for (i = 0; i < n; i++) w[i / 2] |= b[i] << (i % 2 ? 0 : 8);
	return (n + 1) / 2;
}

static int epcwords(Tag6C *t) {
	int n = t->w[1][1] >> 11;
	return n > t->words[1] - 2 ? t->words[1] - 2 : n;
}

/* word 0 of the EPC bank: CRC-16 of PC and EPC */
static void crc(Tag6C *t) {
	unsigned c = 0xFFFF;
	int i, b;
	for (i = 1; i < 2 + epcwords(t); i++)
		for (b = 15; b >= 0; b--)
			c = ((c << 1) ^ (((c >> 15 ^ t->w[1][i] >> b) & 1) ? 0x1021 : 0)) & 0xFFFF;
	t->w[1][0] = ~c & 0xFFFF;
}

static int bytes(unsigned short *w, int n, unsigned char *out) {
	int i;
	for (i = 0; i < n; i++) { out[2 * i] = w[i] >> 8; out[2 * i + 1] = w[i]; }
	return 2 * n;
}

static int pcepc(Tag6C *t, unsigned char *out) { return bytes(&t->w[1][1], 1 + epcwords(t), out); }

static int bit(Tag6C *t, int bank, int i) {
	return i < 16 * t->words[bank] ? (t->w[bank][i / 16] >> (15 - i % 16)) & 1 : -1;
}

static int picked(Tag6C *t) {
	int i;
	for (i = 0; i < m.sellen; i++)
		if (bit(t, m.selbank, m.selptr + i) != ((m.selmask[i / 8] >> (7 - i % 8)) & 1)) return 0;
	return 1;
}

/* select mode 0: the mask applies to every command, 1: never, 2: to all but inventory */
static int reaches(Tag6C *t, int inventory) {
	return !t->killed && (m.selmode == 1 || (m.selmode == 2 && inventory) || picked(t));
}

static int load_field(void) {
	const char *path = getenv("OLC_UHF_FIELD");
	FILE *f = fopen(path && *path ? path : "stubs/field.txt", "r");
	char line[1024], *kind, *a, *b;
	if (!f) return ERR_FIELD;
	memset(&m, 0, sizeof m);
	while (fgets(line, sizeof line, f)) {
		if ((a = strchr(line, '#'))) *a = 0;
		if (!(kind = strtok(line, " \t\r\n"))) continue;
		if (!strcmp(kind, "1804") && m.nframes < 64) {
			a = kind + 5;
			a += strspn(a, " \t");
			a[strcspn(a, "\r\n")] = 0;
			snprintf(m.frames[m.nframes++], 128, "%s", a);
			continue;
		}
		a = strtok(NULL, " \t\r\n");
		b = strtok(NULL, " \t\r\n");
		if (!strcmp(kind, "6C") && m.n6c < MAXTAGS) {
			Tag6C *t = &m.t6c[m.n6c++];
			int n = words(&t->w[1][2], a, MAXW - 10);
			t->w[1][1] = n << 11;
			t->words[0] = 4;
			t->words[1] = 2 + (n > 8 ? n : 8);
			t->words[2] = words(t->w[2], b, MAXW);
			t->words[3] = words(t->w[3], strtok(NULL, " \t\r\n"), MAXW);
			crc(t);
		} else if (!strcmp(kind, "6B") && m.n6b < 16) {
			Tag6B *t = &m.t6b[m.n6b++];
			hex(a, t->mem, 8);
			hex(b, t->mem + 8, MEM6B - 8);
			memset(t->locked, 1, 8);
		}
	}
	fclose(f);
	m.q = 4;
	m.region = 1;
	m.power = 26;
	m.opened = 1;
	return 0;
}

static void push(Queue *q, const unsigned char *b, int n) {
	if (q->n == MAXTAGS) return;
	q->b[q->n][0] = n > 127 ? 127 : n;
	memcpy(q->b[q->n] + 1, b, q->b[q->n][0]);
	q->n++;
}

static int pop(JNIEnv *env, Queue *q, jbyteArray buf) {
	int n;
	if (q->pos >= q->n) return 1;
	n = q->b[q->pos][0] + 1;
	put(env, buf, 0, n > len(env, buf) ? len(env, buf) : n, q->b[q->pos++]);
	return 0;
}

static unsigned given(JNIEnv *env, jbyteArray password) {
	unsigned char p[4] = { 0 };
	get(env, password, 0, 4, p);
	return (unsigned) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

static unsigned pw(Tag6C *t, int which) { return (unsigned) t->w[0][2 * which] << 16 | t->w[0][2 * which + 1]; }

static int secured(JNIEnv *env, jbyteArray password, Tag6C *t) {
	return !pw(t, 1) || given(env, password) == pw(t, 1);
}

/* the tag that PCandEPC names, among those that the select mask lets through */
static Tag6C *named(JNIEnv *env, jbyteArray id, int nUL, int *err) {
	unsigned char want[2 * MAXW], have[2 * MAXW];
	int i;
	if ((*err = ready()) || (*err = nUL > 2 * MAXW ? ERR_LENGTH : get(env, id, 0, nUL, want))) return NULL;
	for (i = 0; i < m.n6c; i++)
		if (reaches(&m.t6c[i], 0) && pcepc(&m.t6c[i], have) == nUL && !memcmp(have, want, nUL))
			return &m.t6c[i];
	*err = ERR_NOTAG;
	return NULL;
}

static int check(Tag6C *t, int bank, int nSA, int nDL, int write, int secure) {
	int a;
	if (bank < 0 || bank > 3) return ERR_PARAM;
	if (nSA < 0 || nDL < 1 || nSA + nDL > t->words[bank]) return ERR_RANGE;
	for (a = bank ? bank + 1 : nSA / 2; a <= (bank ? bank + 1 : (nSA + nDL - 1) / 2); a++) {
		if (write && t->lock[a] == 3) return ERR_LOCKED;
		if ((t->lock[a] & 2) && (write || !bank) && !secure) return ERR_PASSWORD;
	}
	return 0;
}

static int write6c(JNIEnv *env, jbyteArray password, Tag6C *t, int bank, int nSA, int nDL,
		jbyteArray data, int nIndex, int nCount) {
	unsigned char in[2 * MAXW];
	int i, err = check(t, bank, nSA, nDL, 1, secured(env, password, t));
	if (err) return err;
	if (2 * nDL > nCount || get(env, data, nIndex, 2 * nDL, in)) return ERR_LENGTH;
	for (i = 0; i < nDL; i++) t->w[bank][nSA + i] = in[2 * i] << 8 | in[2 * i + 1];
	if (bank == 1) crc(t);
	return 0;
}

static void power(int on) {
	powered = on;
	if (!on) m.opened = 0;
}

FN(void, setPower, jbyte bPower) { power(bPower != 0); }

FN(void, enable, jbyte bEnable) { power(bEnable != 0); }

/* the module's state: 0 closed, 1 open and ready, 2 powered off */
FN(jint, init, jint nMode, jbyte bValue) { return !powered ? 2 : m.opened ? 1 : 0; }

FN(jstring, initDescribe, jint nType) {
	static const char *states[] = { "closed", "open and ready", "powered off" };
	return (*env)->NewStringUTF(env, nType >= 0 && nType < 3 ? states[nType] : "unknown");
}

FN(jint, open) { return powered ? load_field() : ERR_POWER; }

FN(void, close) { m.opened = 0; }

FN(void, reset) {
	powered = 1;
	load_field();
}

FN(jstring, getVersion) { return (*env)->NewStringUTF(env, "OLC_UHF stand-in 1.0"); }

/* 0 hardware, 1 software (the firmware that upgrade loaded) */
FN(jstring, getModuleInformation, jbyte bType) {
	const char *s = ready() || bType < 0 || bType > 1 ? "" : bType ? software : "stand-in module";
	return (*env)->NewStringUTF(env, s);
}

FN(jint, query) { READY; return m.q; }

FN(jint, setQuery, jint nParam) {
	READY;
	if (nParam < 0 || nParam > 15) return ERR_PARAM;
	m.q = nParam;
	return 0;
}

FN(jint, setFrequency, jbyte region) {
	READY;
	if (region < 1 || region > 6 || !channels[region]) return ERR_PARAM;
	m.region = region;
	m.channel = 0;
	return 0;
}

FN(jint, setChannel, jbyte channel) {
	READY;
	if (channel < 0 || channel >= channels[m.region]) return ERR_PARAM;
	m.channel = channel;
	return 0;
}

FN(jint, getChannel) { READY; return m.channel; }

FN(jint, setAutoFrequencyHopping, jbyte bAuto) {
	READY;
	if (bAuto != 0 && bAuto != 1) return ERR_PARAM;
	m.hopping = bAuto;
	return 0;
}

FN(jint, getTransmissionPower) { READY; return m.power; }

/* in dBm */
FN(jint, setTransmissionPower, jint nPower) {
	READY;
	if (nPower < 0 || nPower > 30) return ERR_PARAM;
	m.power = nPower;
	return 0;
}

FN(jint, setContinuousCarrier, jbyte bOn) {
	READY;
	if (bOn != 0 && bOn != 1) return ERR_PARAM;
	m.carrier = bOn;
	return 0;
}

/* bufout: mixer gain, IF amplifier gain, signal threshold (2 bytes) */
FN(jint, getParameter, jbyteArray bufout) {
	unsigned char b[4] = { m.mixer, m.ifamp, m.thrd >> 8, m.thrd };
	READY;
	return put(env, bufout, 0, 4, b);
}

FN(jint, setParameter, jbyte bMixer, jbyte bIF, jint nThrd) {
	READY;
	if (bMixer < 0 || bMixer > 6 || bIF < 0 || bIF > 15 || nThrd < 0 || nThrd > 0xFFFF) return ERR_PARAM;
	m.mixer = bMixer;
	m.ifamp = bIF;
	m.thrd = nThrd;
	return 0;
}

/* the level in dBm on each channel of the region: the noise floor, and the carrier if it is on */
FN(jint, scanJammer, jbyteArray bufout) {
	signed char b[64];
	int i, n = channels[m.region];
	READY;
	for (i = 0; i < n; i++) b[i] = m.carrier && i == m.channel ? m.power - 40 : -90;
	return (err = put(env, bufout, 0, n, b)) ? err : n;
}

/* the RSSI of each tag that answers, weaker with each tag further from the antenna */
FN(jint, testRssi, jbyteArray bufout) {
	signed char b[MAXTAGS];
	int i, n = 0;
	READY;
	for (i = 0; i < m.n6c; i++)
		if (reaches(&m.t6c[i], 1)) b[n] = m.power - 70 - 3 * n, n++;
	return (err = put(env, bufout, 0, n, b)) ? err : n;
}

/* bParam1: 0 sets port bParam2 (1 to 4) as input (bParam3 0) or output (1), 1 drives an output
 * port to level bParam3, 2 reads the port's level into bufout[0] */
FN(jint, setIOParameter, jbyte bParam1, jbyte bParam2, jbyte bParam3, jbyteArray bufout) {
	int p = bParam2 - 1;
	jbyte level;
	READY;
	if (p < 0 || p > 3 || bParam1 < 0 || bParam1 > 2 || bParam3 < 0 || bParam3 > 1) return ERR_PARAM;
	if (bParam1 == 2) return level = m.iolevel[p], put(env, bufout, 0, 1, &level);
	if (bParam1 == 1 && !m.iodir[p]) return ERR_PARAM;
	if (bParam1 == 0) m.iodir[p] = bParam3;
	else m.iolevel[p] = bParam3;
	return 0;
}

/* inventory: each round queues the PC+EPC of every tag that answers, handed back by getEPC */
static void rounds(int n) {
	pthread_mutex_lock(&mu);
	m.rounds = ready() ? 0 : n;
	epcs.n = epcs.pos = 0;
	pthread_mutex_unlock(&mu);
}

FN(void, inventory_16C) { rounds(1); }

FN(void, multiInventory_16C, jint nTimes) { rounds(nTimes); }

FN(jint, stopMultiInventory_16C) {
	rounds(0);
	return ready();
}

FN(jint, getEPC, jbyteArray buf) {
	unsigned char b[2 * MAXW];
	int i, r;
	pthread_mutex_lock(&mu);
	while (epcs.pos >= epcs.n && m.rounds > 0 && !ready()) {
		m.rounds--;
		epcs.n = epcs.pos = 0;
		for (i = 0; i < m.n6c; i++)
			if (reaches(&m.t6c[i], 1)) push(&epcs, b, pcepc(&m.t6c[i], b));
	}
	r = pop(env, &epcs, buf);
	pthread_mutex_unlock(&mu);
	return r;
}

/* queues the first tid_len words of each tag's TID followed by its PC+EPC, handed back by getTID */
FN(jint, readTID_16C, jint tid_len) {
	unsigned char b[4 * MAXW];
	int i, n;
	tids.n = tids.pos = 0;
	READY;
	if (tid_len < 1 || tid_len > MAXW) return ERR_PARAM;
	for (i = 0; i < m.n6c; i++) {
		Tag6C *t = &m.t6c[i];
		if (!reaches(t, 0)) continue;
		n = bytes(t->w[2], tid_len < t->words[2] ? tid_len : t->words[2], b);
		push(&tids, b, n + pcepc(t, b + n));
	}
	return 0;
}

FN(jint, getTID, jbyteArray buf) { return pop(env, &tids, buf); }

FN(jint, read_16C, jbyteArray password, jint nUL, jbyteArray PCandEPC, jbyte membank, jint nSA,
		jint nDL, jbyteArray dataout, jint nIndex, jint nCount) {
	unsigned char out[2 * MAXW];
	int err;
	Tag6C *t = named(env, PCandEPC, nUL, &err);
	if (!t || (err = check(t, membank, nSA, nDL, 0, secured(env, password, t)))) return err;
	if (2 * nDL > nCount) return ERR_LENGTH;
	return put(env, dataout, nIndex, bytes(&t->w[membank][nSA], nDL, out), out);
}

FN(jint, write_16C, jbyteArray password, jint nUL, jbyteArray PCandEPC, jbyte membank, jint nSA,
		jint nDL, jbyteArray data) {
	int err;
	Tag6C *t = named(env, PCandEPC, nUL, &err);
	return t ? write6c(env, password, t, membank, nSA, nDL, data, 0, len(env, data)) : err;
}

FN(jint, writeEx_16C, jbyteArray password, jint nUL, jbyteArray PCandEPC, jbyte membank, jint nSA,
		jint nDL, jbyteArray data, jint nIndex, jint nCount) {
	int err;
	Tag6C *t = named(env, PCandEPC, nUL, &err);
	return t ? write6c(env, password, t, membank, nSA, nDL, data, nIndex, nCount) : err;
}

/* writes the first tag that the select mask picks; PCandEPC is not looked at */
FN(jint, writeNoSelect_16C, jbyteArray password, jint nUL, jbyteArray PCandEPC, jbyte membank,
		jint nSA, jint nDL, jbyteArray data, jint nIndex, jint nCount) {
	int i;
	READY;
	for (i = 0; i < m.n6c; i++)
		if (!m.t6c[i].killed && picked(&m.t6c[i]))
			return write6c(env, password, &m.t6c[i], membank, nSA, nDL, data, nIndex, nCount);
	return ERR_NOTAG;
}

/* selPa: target, action and (in its low 2 bits) the bank; nMaskLen bits of mask from bit nPTR */
FN(jint, select_16C, jbyte selPa, jint nPTR, jbyte nMaskLen, jbyte turncate, jbyteArray mask) {
	unsigned char b[32];
	int n = nMaskLen & 0xFF;
	READY;
	if (!(selPa & 3) || nPTR < 0) return ERR_PARAM;
	if ((err = get(env, mask, 0, (n + 7) / 8, b))) return err;
	m.selbank = selPa & 3;
	m.selptr = nPTR;
	m.sellen = n;
	memcpy(m.selmask, b, sizeof b);
	return 0;
}

FN(jint, setSelect_16C, jbyte data) {
	READY;
	if (data < 0 || data > 2) return ERR_PARAM;
	m.selmode = data;
	return 0;
}

/* the Gen2 lock payload: mask bits 19-10 and action bits 9-0, two for each area */
FN(jint, getLockPayLoad_16C, jbyte membank, jbyte Mask) {
	if (membank < 0 || membank > 4 || Mask < 0 || Mask > 3) return ERR_PARAM;
	return 3 << (18 - 2 * membank) | Mask << (8 - 2 * membank);
}

FN(jint, lock_16C, jbyteArray password, jint nUL, jbyteArray PCandEPC, jint nLD) {
	int err, a, pass;
	Tag6C *t = named(env, PCandEPC, nUL, &err);
	if (!t) return err;
	if (nLD < 0 || nLD >= 1 << 20) return ERR_PARAM;
	if (!secured(env, password, t)) return ERR_PASSWORD;
	for (pass = 0; pass < 2; pass++)
		for (a = 0; a < 5; a++) {
			int mask = nLD >> (18 - 2 * a) & 3, action = nLD >> (8 - 2 * a) & 3;
			if (!pass && (t->lock[a] & 1) && ((t->lock[a] ^ action) & mask)) return ERR_LOCKED;
			if (pass) t->lock[a] = (t->lock[a] & ~mask) | (action & mask);
		}
	return 0;
}

FN(jint, kill_16C, jbyteArray password, jint nUL, jbyteArray EPC) {
	int err;
	Tag6C *t = named(env, EPC, nUL, &err);
	if (!t) return err;
	if (!pw(t, 0) || given(env, password) != pw(t, 0)) return ERR_PASSWORD;
	t->killed = 1;
	return 0;
}

FN(jstring, getErrorDescription, jint nError) {
	return (*env)->NewStringUTF(env, nError <= 0 && nError >= ERR_FIELD ? errors[-nError] : "unknown error");
}

/* loopbacks: what is written is read back in order */
static int fifo_in(JNIEnv *env, unsigned char *fifo, int *n, jbyteArray data, int off, int count) {
	if (count < 0 || *n + count > FIFO || get(env, data, off, count, fifo + *n)) return ERR_LENGTH;
	*n += count;
	return count;
}

static int fifo_out(JNIEnv *env, unsigned char *fifo, int *n, jbyteArray data, int off, int count) {
	if (count > *n) count = *n;
	if (count < 0 || put(env, data, off, count, fifo)) return ERR_LENGTH;
	memmove(fifo, fifo + count, *n -= count);
	return count;
}

FN(jint, readDriver, jbyteArray data, jint nIndex, jint nCount) {
	return fifo_out(env, m.driver, &m.ndriver, data, nIndex, nCount);
}

FN(jint, writeDriver, jbyteArray data, jint nIndex, jint nCount) {
	return fifo_in(env, m.driver, &m.ndriver, data, nIndex, nCount);
}

FN(jint, readPort, jbyteArray data, jint nLen) { return fifo_out(env, m.port, &m.nport, data, 0, nLen); }

FN(jint, writePort, jbyteArray data, jint nLen) { return fifo_in(env, m.port, &m.nport, data, 0, nLen); }

FN(void, ClearCache) { m.nport = 0; }

/* the simulated line carries bytes at any rate */
FN(void, setBaud, jint nBaud) { }

/* 6B: nAddress is the reader's bus address, which the one serial line needs not route by */
static Tag6B *uid(JNIEnv *env, jbyteArray UID, int *err) {
	unsigned char u[8];
	int i;
	if ((*err = ready()) || (*err = get(env, UID, 0, 8, u))) return NULL;
	for (i = 0; i < m.n6b; i++)
		if (!memcmp(m.t6b[i].mem, u, 8)) return &m.t6b[i];
	*err = ERR_NOTAG;
	return NULL;
}

FN(void, inventory_16B) {
	int i;
	uids.n = uids.pos = 0;
	if (!ready())
		for (i = 0; i < m.n6b; i++) push(&uids, m.t6b[i].mem, 8);
}

FN(jint, getUID, jbyteArray buf) { return pop(env, &uids, buf); }

FN(jint, read_16B, jbyteArray UID, jint nAddress, jint nStartAddress, jbyteArray dataout, jint nIndex,
		jint nCount) {
	int err;
	Tag6B *t = uid(env, UID, &err);
	if (!t) return err;
	if (nStartAddress < 0 || nCount < 1 || nStartAddress + nCount > MEM6B) return ERR_RANGE;
	return put(env, dataout, nIndex, nCount, t->mem + nStartAddress);
}

FN(jint, write_16B, jbyteArray UID, jint nAddress, jint nStartAddress, jbyteArray data, jint nIndex,
		jint nCount) {
	unsigned char in[MEM6B];
	int err;
	Tag6B *t = uid(env, UID, &err);
	if (!t) return err;
	if (nStartAddress < 0 || nCount < 1 || nStartAddress + nCount > MEM6B) return ERR_RANGE;
	if ((err = get(env, data, nIndex, nCount, in))) return err;
	if (memchr(t->locked + nStartAddress, 1, nCount)) return ERR_LOCKED;
	memcpy(t->mem + nStartAddress, in, nCount);
	return 0;
}

/* statusout[0]: 1 when the byte is locked */
FN(jint, lock_16B, jbyteArray UID, jint nAddress, jint nlockAddress, jbyteArray statusout) {
	int err;
	Tag6B *t = uid(env, UID, &err);
	if (!t) return err;
	if (nlockAddress < 0 || nlockAddress >= MEM6B) return ERR_RANGE;
	t->locked[nlockAddress] = 1;
	return put(env, statusout, 0, len(env, statusout) ? 1 : 0, &t->locked[nlockAddress]);
}

FN(jint, queryLock_16B, jbyteArray UID, jint nAddress, jint nQueryAddress, jbyteArray statusout) {
	int err;
	Tag6B *t = uid(env, UID, &err);
	if (!t) return err;
	if (nQueryAddress < 0 || nQueryAddress >= MEM6B) return ERR_RANGE;
	return put(env, statusout, 0, 1, &t->locked[nQueryAddress]);
}

/* the 1804 board: the board answers each heartbeat with a frame of its own */
FN(void, sendHeartbeat1804) { m.acks++; }

/* a firmware image starts with its version text, which the module reports as its software */
FN(jint, upgrade, jbyteArray bin, jint len) {
	char image[sizeof software] = { 0 };
	int n;
	READY;
	if (len < 1 || get(env, bin, 0, len < (int) sizeof image - 1 ? len : (int) sizeof image - 1, image))
		return ERR_LENGTH;
	for (n = 0; image[n] >= ' ' && image[n] < 127; n++);
	if (!n) return ERR_PARAM;
	snprintf(software, sizeof software, "%.*s", n, image);
	return 0;
}

FN(void, alarmHighTemperature1804, jint alarm) { m.alarm = alarm ? m.alarm | 0x100 : m.alarm & ~0x100; }

/* alarm word: bit type (0 to 7) for alarm1804, bit 8 for a high temperature */
FN(void, alarm1804, jint type, jint alarm) {
	if (type >= 0 && type < 8) m.alarm = alarm ? m.alarm | 1 << type : m.alarm & ~(1 << type);
}

FN(jint, getAlarm1804) { return m.alarm; }

FN(jint, setDataEscalationInterval1804, jint time) {
	if (time < 0) return ERR_PARAM;
	m.interval = time;
	return 0;
}

static long now(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000L + ts.tv_nsec / 1000000;
}

/* the next frame as text from buf[0], its length returned; 0 when none is due */
FN(jint, getData1804, jbyteArray buf) {
	const char *text;
	int n;
	if (now() - m.lastframe < m.interval) return 0;
	if (m.acks) m.acks--, text = "HEARTBEAT ACK";
	else if (m.nextframe < m.nframes) text = m.frames[m.nextframe++];
	else return 0;
	m.lastframe = now();
	n = strlen(text);
	if (n > len(env, buf)) n = len(env, buf);
	put(env, buf, 0, n, text);
	return n;
}

static int echo(JNIEnv *env, jbyteArray data, int offset, int n, jbyteArray pout, int nIndex, int nCount) {
	unsigned char b[FIFO];
	if (n < 0 || n > nCount || n > FIFO || get(env, data, offset, n, b) || put(env, pout, nIndex, n, b))
		return ERR_LENGTH;
	return n;
}

/* the board's and the module's replies echo the frame sent */
FN(jint, transfer, jbyteArray data, jint offset, jint len, jbyteArray pout, jint nIndex, jint nCount) {
	return echo(env, data, offset, len, pout, nIndex, nCount);
}

FN(jint, uhfTransfer, jbyteArray data, jint offset, jint len, jbyteArray pout, jint nIndex, jint nCount) {
	READY;
	return echo(env, data, offset, len, pout, nIndex, nCount);
}
