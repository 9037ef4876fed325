/*
 * Stand-in for libqosm, the native library of the policy agent, and for the kernel QoS module
 * that it drives through /dev/ipqos. Neither exists here, so this file keeps in memory what the
 * module would keep (interfaces, class trees, filters and their attachments, counters, flows) and
 * reads the traffic and requests it would see as text lines from the device, a FIFO at $BADEVICE
 * (system property or environment; default /dev/ipqos):
 *   packet <if>_<in|out> <src> <dst> <protocol> <sport> <dport> <bytes>
 *   account | reset <if>_<in|out>/<class> | restart <flag> | start [<url>] | stop
 *   ftp <if>_<in|out>/<class> <local> <remote> <protocol> <portlow> <porthigh>
 * It implements the natives of QStaticConf, QEventDispatcher and QStatsInterface.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <time.h>
#include <unistd.h>
#include <netdb.h>
#include <net/if.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define NONE 0xffff                     /* no handle */
#define ROOT 0xfffe                     /* an interface's root class */

typedef struct { uint32_t a, m; } net_t;                        /* host order */
typedef struct { int proto, np, *lo, *hi; } svc_t;
typedef struct flt { struct flt *next; int h, nl, nr, ns; net_t *l, *r; svc_t *s; } flt_t;
typedef struct att { struct att *next; int fh; long long used; } att_t;
typedef struct flow { struct flow *next; uint32_t s, d; int p, sp, dp; long long bytes, pkts, first, last; } flow_t;
typedef struct cls { struct cls *next; int h, parent; char name[128]; long long bytes, pkts, used;
                     att_t *atts; flow_t *flows; } cls_t;
typedef struct ifc { struct ifc *next; int h, type, trans, dflt, active, up, rate; unsigned sysidx;
                     char name[64]; cls_t root, *cls; } ifc_t;

static pthread_mutex_t mx = PTHREAD_MUTEX_INITIALIZER;  /* the module state below */
static pthread_mutex_t rmx = PTHREAD_MUTEX_INITIALIZER; /* non-reentrant libc resolvers */
static pthread_mutex_t imx = PTHREAD_MUTEX_INITIALIZER; /* JNI ids */
#define LOCK pthread_mutex_lock(&mx)
#define UNLOCK pthread_mutex_unlock(&mx)
static ifc_t *ifs;
static flt_t *flts;
static int next_h = 1, dev = -1, dev_eof, wake[2] = {-1, -1}, stopping, evmask, ftpn;
static int nf_sock = -1;
static struct sockaddr_in nf_to;
static unsigned nf_seq;
static long long t0;
static jobject g_conf, g_disp, g_dname;

/* ---------------------------------------------------------------- JNI classes and methods */
static struct { jclass QClass, Exc, Obj, CStats, Flow, CName, IfName, Host, FAE, FAC, SRE, RST, STA,
                STO, URL, SNF, Sys; } C;
static struct { jmethodID ifName, ifIfName, ifHandle, ifSetHandle, ifNetwork, ifDflt, ifnType, ifnNew,
                cnNew, clName, clHandle, clSetHandle, clSetDyn, clIfHandle, clParent, clFilters, clDynFilters,
                clRemove, flHandle, flSetHandle, flLocal, flRemote, flNbSvc, flSvc, hNew, hNb, hAddr,
                hMask, svProto, svNb, svLo, svHi, excNew, excPrintf, csNew, fwNew, faeNew, facNew,
                sreNew, rstNew, staNew, stoNew, urlNew, handle, getProp,
                cfDynArr, cfRmDyn, cfSendFl, cfGen, cfAddFl; } J;
static int clRemoveZ, ids_done;

#define E (*e)
#define EXC (E->ExceptionCheck(e))
#define CI(o, m, ...) E->CallIntMethod(e, o, J.m, ##__VA_ARGS__)
#define CO(o, m, ...) E->CallObjectMethod(e, o, J.m, ##__VA_ARGS__)
#define CV(o, m, ...) E->CallVoidMethod(e, o, J.m, ##__VA_ARGS__)
#define NEW(c, m, ...) E->NewObject(e, C.c, J.m, ##__VA_ARGS__)
#define STR(s) E->NewStringUTF(e, s)
#define DEL(o) E->DeleteLocalRef(e, o)

#define P "com/sun/ba/"
#define LS "Ljava/lang/String;"
#define LO "Ljava/lang/Object;"
static const struct { jclass *c; const char *n; } CT[] = {
    {&C.QClass, P "common/QClass"}, {&C.Exc, P "common/QExceptionList"}, {&C.Obj, "java/lang/Object"},
    {&C.CStats, P "stats/QClassStats"}, {&C.Flow, P "stats/QFlow"}, {&C.CName, P "common/QClassName"},
    {&C.IfName, P "common/QIfName"}, {&C.Host, P "common/QHost"}, {&C.FAE, P "events/QFlowAddedEvent"},
    {&C.FAC, P "events/QFlowAccountingEvent"}, {&C.SRE, P "events/QStatsResetEvent"},
    {&C.RST, P "events/QRestartEvent"}, {&C.STA, P "events/QStartEvent"}, {&C.STO, P "events/QStopEvent"},
    {&C.URL, P "common/QURL"}, {&C.SNF, "com/sun/jaw/reference/common/ServiceNotFoundException"},
    {&C.Sys, "java/lang/System"}};
static const struct { jmethodID *m; const char *c, *n, *s; } MT[] = {
    {&J.ifName, P "common/QInterface", "getName", "()" LS},
    {&J.ifIfName, P "common/QInterface", "getIfName", "()L" P "common/QIfName;"},
    {&J.ifHandle, P "common/QInterface", "getHandle", "()I"},
    {&J.ifSetHandle, P "common/QInterface", "setHandle", "(I)V"},
    {&J.ifNetwork, P "common/QInterface", "getNetwork", "()" LS},
    {&J.ifDflt, P "common/QInterface", "isDefaultClass", "()Z"},
    {&J.ifnType, P "common/QIfName", "getType", "()B"},
    {&J.ifnNew, P "common/QIfName", "<init>", "(" LS "B)V"},
    {&J.cnNew, P "common/QClassName", "<init>", "(L" P "common/QIfName;" LS ")V"},
    {&J.clName, P "common/QClass", "getName", "()" LS},
    {&J.clHandle, P "common/QClass", "getHandle", "()I"},
    {&J.clSetHandle, P "common/QClass", "setHandle", "(I)V"},
    {&J.clSetDyn, P "common/QClass", "setDynamic", "(Z)V"},
    {&J.clIfHandle, P "common/QClass", "getIfHandle", "()I"},
    {&J.clParent, P "common/QClass", "getParent", "()L" P "common/ClassParent;"},
    {&J.clFilters, P "common/QClass", "getFilterArray", "()[L" P "common/QFilter;"},
    {&J.clDynFilters, P "common/QClass", "getDynFilterArray", "()[L" P "common/QFilter;"},
    {&J.flHandle, P "common/QFilter", "getHandle", "()I"},
    {&J.flSetHandle, P "common/QFilter", "setHandle", "(I)V"},
    {&J.flLocal, P "common/QFilter", "getLocal", "()L" P "common/QHost;"},
    {&J.flRemote, P "common/QFilter", "getRemote", "()L" P "common/QHost;"},
    {&J.flNbSvc, P "common/QFilter", "getNbServices", "()I"},
    {&J.flSvc, P "common/QFilter", "getService", "(I)L" P "common/QService;"},
    {&J.hNew, P "common/QHost", "<init>", "(" LS ")V"},
    {&J.hNb, P "common/QHost", "getNbAddresses", "()I"},
    {&J.hAddr, P "common/QHost", "getAddress", "(I)[B"},
    {&J.hMask, P "common/QHost", "getMask", "(I)[B"},
    {&J.svProto, P "common/QService", "getProtocolNumber", "()I"},
    {&J.svNb, P "common/QService", "getNbPorts", "()I"},
    {&J.svLo, P "common/QService", "getPortLow", "(I)I"},
    {&J.svHi, P "common/QService", "getPortHigh", "(I)I"},
    {&J.excNew, P "common/QExceptionList", "<init>", "()V"},
    {&J.excPrintf, P "common/QExceptionList", "printf", "(" LS "[" LO ")V"},
    {&J.csNew, P "stats/QClassStats", "<init>", "(L" P "common/QClassName;II)V"},
    {&J.fwNew, P "stats/QFlow", "<init>", "(L" P "common/QClassName;[B[BIIIIIJ)V"},
    {&J.faeNew, P "events/QFlowAddedEvent", "<init>", "(" LO "L" P "stats/QFlow;)V"},
    {&J.facNew, P "events/QFlowAccountingEvent", "<init>", "(" LO "L" P "stats/QFlow;)V"},
    {&J.sreNew, P "events/QStatsResetEvent", "<init>", "(" LO "L" P "stats/QClassStats;)V"},
    {&J.rstNew, P "events/QRestartEvent", "<init>", "(I)V"},
    {&J.staNew, P "events/QStartEvent", "<init>", "(" LO "L" P "common/QURL;)V"},
    {&J.stoNew, P "events/QStopEvent", "<init>", "(" LO ")V"},
    {&J.urlNew, P "common/QURL", "<init>", "(" LS "Z)V"},
    {&J.handle, P "events/internal/QEventDispatcher", "handleEvent",
     "(Ljava/util/EventObject;Lcom/sun/jaw/reference/common/ObjectName;)V"}};
/* members of QStaticConf / QDynamicConf, looked up on the configuration object's class */
static const struct { jmethodID *m; const char *n, *s; } CFT[] = {
    {&J.cfDynArr, "getDynFilterArray", "()[L" P "common/QFilter;"},
    {&J.cfRmDyn, "removeDynFilter", "(L" P "common/QFilter;)V"},
    {&J.cfSendFl, "sendFilterEvent", "(L" P "common/QClass;L" P "common/QFilter;)V"},
    {&J.cfGen, "doGenerateFilter", "(" LS "L" P "common/QHost;L" P "common/QHost;BII)L" P "common/QFilter;"},
    {&J.cfAddFl, "doAddFilterToClass", "(" LS "B" LS LS ")V"}};

static int ids(JNIEnv *e)
{
    unsigned k;
    jclass c;
    pthread_mutex_lock(&imx);
    for (k = 0; !ids_done && k < sizeof CT / sizeof *CT; k++) {
        if (!(c = E->FindClass(e, CT[k].n)))
            goto bad;
        *CT[k].c = E->NewGlobalRef(e, c);
        DEL(c);
    }
    for (k = 0; !ids_done && k < sizeof MT / sizeof *MT; k++) {
        if (!(c = E->FindClass(e, MT[k].c)) || !(*MT[k].m = E->GetMethodID(e, c, MT[k].n, MT[k].s)))
            goto bad;
        DEL(c);
    }
    if (!ids_done) {
        /* QClass.removeFilter(QFilter): void or boolean, as the model declares it */
        J.clRemove = E->GetMethodID(e, C.QClass, "removeFilter", "(L" P "common/QFilter;)V");
        if (!J.clRemove) {
            E->ExceptionClear(e);
            clRemoveZ = 1;
            if (!(J.clRemove = E->GetMethodID(e, C.QClass, "removeFilter", "(L" P "common/QFilter;)Z")))
                goto bad;
        }
        J.getProp = E->GetStaticMethodID(e, C.Sys, "getProperty", "(" LS ")" LS);
    }
    ids_done = 1;
bad:
    pthread_mutex_unlock(&imx);
    return ids_done;
}

/* Throws a QExceptionList holding one catalog message with one argument. */
static void qthrow(JNIEnv *e, const char *pat, jobject arg)
{
    jobject x = NEW(Exc, excNew);
    jobjectArray a = x ? E->NewObjectArray(e, 1, C.Obj, arg) : 0;
    if (!a)
        return;
    CV(x, excPrintf, STR(pat), a);
    if (!EXC)
        E->Throw(e, x);
}

static const char *msg[] = {0, "Interface does not exist: {0}\n", "Class does not exist: {0}\n",
                            "Filter does not exist: {0}\n"};

/* rc: 1 unknown interface, 2 unknown class, 3 unknown filter; v is the handle */
static void fail(JNIEnv *e, int rc, int v)
{
    char b[16];
    snprintf(b, sizeof b, "%d", v);
    if (rc > 0)
        qthrow(e, msg[rc], STR(b));
}

static int jstr(JNIEnv *e, jstring s, char *b, size_t n)
{
    const char *c;
    b[0] = 0;
    if (EXC || !s || !(c = E->GetStringUTFChars(e, s, 0)))
        return -1;
    snprintf(b, n, "%s", c);
    E->ReleaseStringUTFChars(e, s, c);
    return 0;
}

/* ---------------------------------------------------------------- module state */
static long long now_ms(void)
{
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static void poke(void)
{
    if (wake[1] >= 0 && write(wake[1], "", 1) < 0) {
        /* the pipe is full: the reader is awake anyway */
    }
}

static ifc_t *if_h(int h)
{
    ifc_t *i;
    for (i = ifs; i && i->h != h; i = i->next);
    return i;
}

static ifc_t *if_n(const char *n, int type)
{
    ifc_t *i;
    for (i = ifs; i && (i->type != type || strcmp(i->name, n)); i = i->next);
    return i;
}

static ifc_t *new_if(const char *n, int type)
{
    ifc_t *i = calloc(1, sizeof *i), **p;
    i->h = next_h++;
    i->type = type;
    i->active = 1;
    snprintf(i->name, sizeof i->name, "%s", n);
    i->root.h = ROOT;
    strcpy(i->root.name, "root");
    for (p = &ifs; *p; p = &(*p)->next);
    return *p = i;
}

static cls_t *cl_h(ifc_t *i, int h)
{
    cls_t *c;
    if (h == ROOT)
        return &i->root;
    for (c = i->cls; c && c->h != h; c = c->next);
    return c;
}

static cls_t *cl_n(ifc_t *i, const char *n)
{
    cls_t *c;
    if (!strcmp(n, "root"))
        return &i->root;
    for (c = i->cls; c && strcmp(c->name, n); c = c->next);
    return c;
}

static flt_t *fl_h(int h)
{
    flt_t *f;
    for (f = flts; f && f->h != h; f = f->next);
    return f;
}

static void free_flows(flow_t **l)
{
    flow_t *f;
    while ((f = *l)) {
        *l = f->next;
        free(f);
    }
}

static void free_atts(att_t **l)
{
    att_t *a;
    while ((a = *l)) {
        *l = a->next;
        free(a);
    }
}

static void free_spec(flt_t *f)
{
    int k;
    for (k = 0; k < f->ns; k++) {
        free(f->s[k].lo);
        free(f->s[k].hi);
    }
    free(f->l);
    free(f->r);
    free(f->s);
}

/* removes class h and everything below it */
static void rm_cls(ifc_t *i, int h)
{
    cls_t **p, *c;
    for (p = &i->cls; *p;)
        if ((*p)->parent == h) {
            rm_cls(i, (*p)->h);
            p = &i->cls;
        } else
            p = &(*p)->next;
    for (p = &i->cls; *p; p = &(*p)->next)
        if ((c = *p)->h == h) {
            *p = c->next;
            free_atts(&c->atts);
            free_flows(&c->flows);
            free(c);
            return;
        }
}

static att_t **att_p(cls_t *c, int fh)
{
    att_t **p;
    for (p = &c->atts; *p && (*p)->fh != fh; p = &(*p)->next);
    return p;
}

static void attach(cls_t *c, int fh)
{
    att_t **p = att_p(c, fh);
    if (!*p) {
        *p = calloc(1, sizeof **p);
        (*p)->fh = fh;
        (*p)->used = now_ms();
    }
}

static void detach(cls_t *c, int fh)
{
    att_t **p = att_p(c, fh), *a = *p;
    if (a) {
        *p = a->next;
        free(a);
    }
}

/* number of classes that filter fh is attached to; with del, detaches it from them */
static int refs(int fh, int del)
{
    ifc_t *i;
    cls_t *c;
    int n = 0;
    for (i = ifs; i; i = i->next)
        for (c = i->cls; c; c = c->next)
            if (*att_p(c, fh)) {
                n++;
                if (del)
                    detach(c, fh);
            }
    return n;
}

static int add_flt(flt_t *spec)
{
    flt_t *f = malloc(sizeof *f);
    *f = *spec;
    f->h = next_h++;
    f->next = flts;
    flts = f;
    return f->h;
}

static void rm_flt(int h)
{
    flt_t **p, *f;
    for (p = &flts; *p && (*p)->h != h; p = &(*p)->next);
    if ((f = *p)) {
        *p = f->next;
        refs(h, 1);
        free_spec(f);
        free(f);
    }
}

/* ---------------------------------------------------------------- reading the Java model */
static uint32_t be(JNIEnv *e, jbyteArray a, uint32_t dflt)
{
    jbyte b[4];
    if (EXC || !a || E->GetArrayLength(e, a) < 4)
        return dflt;
    E->GetByteArrayRegion(e, a, 0, 4, b);
    DEL(a);
    return (uint32_t)(uint8_t)b[0] << 24 | (uint8_t)b[1] << 16 | (uint8_t)b[2] << 8 | (uint8_t)b[3];
}

/* addresses and masks of a QHost; 0 (any) for null */
static int rd_host(JNIEnv *e, jobject h, net_t **v)
{
    int n, k;
    *v = 0;
    if (!h || (n = CI(h, hNb)) <= 0 || EXC)
        return 0;
    *v = calloc(n, sizeof **v);
    for (k = 0; k < n && !EXC; k++) {
        (*v)[k].a = be(e, CO(h, hAddr, k), 0);
        (*v)[k].m = EXC ? 0 : be(e, CO(h, hMask, k), ~0u);
    }
    return n;
}

/* the match spec of a QFilter; -1 when Java threw */
static int rd_flt(JNIEnv *e, jobject fl, flt_t *f)
{
    jobject o;
    int k, j;
    memset(f, 0, sizeof *f);
    o = CO(fl, flLocal);
    f->nl = EXC ? 0 : rd_host(e, o, &f->l);
    o = EXC ? 0 : CO(fl, flRemote);
    f->nr = EXC ? 0 : rd_host(e, o, &f->r);
    k = EXC ? 0 : CI(fl, flNbSvc);
    if (k > 0 && !EXC) {
        f->s = calloc(k, sizeof *f->s);
        f->ns = k;
    }
    for (k = 0; k < f->ns && !EXC; k++) {
        svc_t *s = &f->s[k];
        if (!(o = CO(fl, flSvc, k)) || EXC)
            continue;
        s->proto = CI(o, svProto);
        j = EXC ? 0 : CI(o, svNb);
        if (j > 0 && !EXC) {
            s->lo = calloc(j, sizeof(int));
            s->hi = calloc(j, sizeof(int));
            s->np = j;
        }
        for (j = 0; j < s->np && !EXC; j++) {
            s->lo[j] = CI(o, svLo, j);
            s->hi[j] = EXC ? 0 : CI(o, svHi, j);
        }
        DEL(o);
    }
    if (EXC) {
        free_spec(f);
        return -1;
    }
    return 0;
}

/* the name and direction of a QInterface */
static int rd_if(JNIEnv *e, jobject iface, char *name, size_t n, int *type)
{
    jobject ifn = CO(iface, ifIfName);
    if (EXC || !ifn || jstr(e, CO(iface, ifName), name, n) || EXC)
        return -1;
    *type = E->CallByteMethod(e, ifn, J.ifnType);
    return EXC ? -1 : 0;
}

/* handle of a class's parent: a QClass's handle, else the root */
static int parent_h(JNIEnv *e, jobject cl)
{
    jobject p = CO(cl, clParent);
    return !EXC && p && E->IsInstanceOf(e, p, C.QClass) ? CI(p, clHandle) : ROOT;
}

/* ---------------------------------------------------------------- QStaticConf */
#define SC(t, n) JNIEXPORT t JNICALL Java_com_sun_ba_config_internal_QStaticConf_##n

SC(void, initCmf0)(JNIEnv *e, jobject self)
{
    char path[4096] = "";
    unsigned k;
    int fd;
    jclass c;
    if (!ids(e))
        return;
    c = E->GetObjectClass(e, self);
    for (k = 0; k < sizeof CFT / sizeof *CFT; k++)
        if (!(*CFT[k].m = E->GetMethodID(e, c, CFT[k].n, CFT[k].s)))
            return;
    if (J.getProp)
        jstr(e, E->CallStaticObjectMethod(e, C.Sys, J.getProp, STR("BADEVICE")), path, sizeof path);
    if (EXC)
        return;
    if (!*path)
        snprintf(path, sizeof path, "%s", getenv("BADEVICE") && *getenv("BADEVICE") ? getenv("BADEVICE") : "/dev/ipqos");
    /* read-write, so that opening a FIFO does not wait for a writer and never sees end of file */
    if ((fd = open(path, O_RDWR | O_NONBLOCK | O_CLOEXEC)) < 0) {
        E->ThrowNew(e, C.SNF, path);
        return;
    }
    LOCK;
    if (dev >= 0)
        close(dev);
    dev = fd;
    dev_eof = 0;
    if (g_conf)
        E->DeleteGlobalRef(e, g_conf);
    g_conf = E->NewGlobalRef(e, self);
    UNLOCK;
    poke();
}

SC(void, deleteCmf0)(JNIEnv *e, jobject self)
{
    LOCK;
    if (dev >= 0)
        close(dev);
    dev = -1;
    UNLOCK;
    poke();
}

/* The module applies each change at once, so a configuration session needs no bracketing. */
SC(void, startConfig)(JNIEnv *e, jobject self, jint ifh) {}
SC(void, endConfig)(JNIEnv *e, jobject self, jint ifh) {}
SC(void, startFlConfig)(JNIEnv *e, jobject self) {}
SC(void, endFlConfig)(JNIEnv *e, jobject self) {}

SC(void, clearHierarchy)(JNIEnv *e, jobject self, jint ifh)
{
    ifc_t *i;
    LOCK;
    if ((i = if_h(ifh))) {
        while (i->cls)
            rm_cls(i, i->cls->h);
        free_flows(&i->root.flows);
        i->root.bytes = i->root.pkts = 0;
        i->up = 0;
    }
    UNLOCK;
}

/* present: a network interface of this machine, or a set-up IP transparent one */
SC(jboolean, isInterfacePresent)(JNIEnv *e, jobject self, jobject iface)
{
    char name[64];
    int type, h = 0, ok;
    unsigned sys;
    jboolean dflt;
    ifc_t *i;
    if (rd_if(e, iface, name, sizeof name, &type))
        return 0;
    dflt = E->CallBooleanMethod(e, iface, J.ifDflt);
    if (EXC)
        return 0;
    sys = if_nametoindex(name);
    LOCK;
    i = if_n(name, type);
    if ((ok = sys || (i && i->trans))) {
        if (!i)
            i = new_if(name, type);
        i->dflt = dflt;
        i->sysidx = sys;
        h = i->h;
    }
    UNLOCK;
    if (ok)
        CV(iface, ifSetHandle, h);
    return ok;
}

SC(void, setupIpTransparent)(JNIEnv *e, jobject self, jobject iface)
{
    char name[64], net[64] = "";
    int type, t;
    ifc_t *i;
    if (rd_if(e, iface, name, sizeof name, &type))
        return;
    jstr(e, CO(iface, ifNetwork), net, sizeof net);
    if (EXC)
        return;
    if (!*net || !if_nametoindex(net)) {
        E->ThrowNew(e, C.SNF, *net ? net : name);
        return;
    }
    LOCK;
    for (t = 0; t < 2; t++)
        ((i = if_n(name, t)) ? i : new_if(name, t))->trans = 1;
    UNLOCK;
}

SC(void, stopIpTransparent)(JNIEnv *e, jobject self, jobject iface)
{
    char name[64];
    int type;
    ifc_t *i;
    if (rd_if(e, iface, name, sizeof name, &type))
        return;
    LOCK;
    if ((i = if_n(name, type)))
        i->trans = 0;
    UNLOCK;
}

SC(void, setInterfaceStatus)(JNIEnv *e, jobject self, jint ifh, jbyte activate)
{
    ifc_t *i;
    LOCK;
    if ((i = if_h(ifh)))
        i->active = activate != 0;
    UNLOCK;
    fail(e, !i, ifh);
}

static void root_class(JNIEnv *e, jint ifh, jint rate, int add)
{
    ifc_t *i;
    LOCK;
    if ((i = if_h(ifh)) && (add || i->up)) {
        i->rate = rate;
        if (add) {
            i->up = 1;
            i->root.used = now_ms();
        }
    }
    UNLOCK;
    fail(e, !i, ifh);
}

SC(void, addRootClass0)(JNIEnv *e, jobject self, jint ifh, jint rate) { root_class(e, ifh, rate, 1); }
SC(void, modifyRootClass0)(JNIEnv *e, jobject self, jint ifh, jint rate) { root_class(e, ifh, rate, 0); }

SC(void, addClass0)(JNIEnv *e, jobject self, jobject cl, jboolean dyn)
{
    char name[128];
    int ifh, ph, h = 0, rc;
    ifc_t *i;
    cls_t *c, **p;
    if (jstr(e, CO(cl, clName), name, sizeof name) || EXC)
        return;
    ifh = CI(cl, clIfHandle);
    ph = EXC ? 0 : parent_h(e, cl);
    if (EXC)
        return;
    LOCK;
    rc = !(i = if_h(ifh)) || !i->up ? 1 : !cl_h(i, ph) ? 2 : 0;
    if (!rc) {
        c = calloc(1, sizeof *c);
        h = c->h = next_h++;
        c->parent = ph;
        c->used = now_ms();
        snprintf(c->name, sizeof c->name, "%s", name);
        for (p = &i->cls; *p; p = &(*p)->next);
        *p = c;
    }
    UNLOCK;
    if (rc)
        fail(e, rc, rc == 1 ? ifh : ph);
    else {
        CV(cl, clSetHandle, h);
        if (dyn && !EXC)                /* only the driver hears of it: the class is dynamic */
            CV(cl, clSetDyn, JNI_TRUE);
    }
}

SC(void, modifyClass0)(JNIEnv *e, jobject self, jint ifh, jint clh, jobject cl)
{
    char name[128];
    int ph, rc;
    ifc_t *i;
    cls_t *c = 0;
    if (jstr(e, CO(cl, clName), name, sizeof name) || EXC || (ph = parent_h(e, cl), EXC))
        return;
    LOCK;
    rc = !(i = if_h(ifh)) ? 1 : clh == ROOT || !(c = cl_h(i, clh)) || !cl_h(i, ph) ? 2 : 0;
    if (!rc) {
        snprintf(c->name, sizeof c->name, "%s", name);
        c->parent = ph;
    }
    UNLOCK;
    fail(e, rc, rc == 1 ? ifh : c ? ph : clh);
}

SC(void, removeClass0)(JNIEnv *e, jobject self, jint ifh, jint clh)
{
    int rc;
    ifc_t *i;
    LOCK;
    rc = !(i = if_h(ifh)) ? 1 : clh == ROOT || !cl_h(i, clh) ? 2 : 0;
    if (!rc)
        rm_cls(i, clh);
    UNLOCK;
    fail(e, rc, rc == 1 ? ifh : clh);
}

SC(void, addFilters0)(JNIEnv *e, jobject self, jobjectArray a)
{
    int k, n = a ? E->GetArrayLength(e, a) : 0, h;
    jobject fl;
    flt_t f;
    for (k = 0; k < n; k++) {
        if (!(fl = E->GetObjectArrayElement(e, a, k)))
            continue;
        if (rd_flt(e, fl, &f))
            return;
        LOCK;
        h = add_flt(&f);
        UNLOCK;
        CV(fl, flSetHandle, h);
        if (EXC)
            return;
        DEL(fl);
    }
}

SC(void, modifyFilter0)(JNIEnv *e, jobject self, jint flh, jobject fl)
{
    flt_t s, *f;
    if (rd_flt(e, fl, &s))
        return;
    LOCK;
    if ((f = fl_h(flh))) {
        free_spec(f);
        s.next = f->next;
        s.h = f->h;
        *f = s;
    }
    UNLOCK;
    if (!f) {
        free_spec(&s);
        fail(e, 3, flh);
    }
}

SC(void, removeFilters0)(JNIEnv *e, jobject self, jobjectArray a)
{
    int k, n = a ? E->GetArrayLength(e, a) : 0, h;
    jobject fl;
    for (k = 0; k < n; k++) {
        if (!(fl = E->GetObjectArrayElement(e, a, k)))
            continue;
        h = CI(fl, flHandle);
        if (EXC)
            return;
        LOCK;
        rm_flt(h);
        UNLOCK;
        CV(fl, flSetHandle, NONE);
        if (EXC)
            return;
        DEL(fl);
    }
}

/* attaches (op 1) or detaches (op 0) filter flh, or detaches all (op 2); rc as for fail() */
static int cl_filter(int ifh, int clh, int flh, int op)
{
    ifc_t *i;
    cls_t *c;
    if (!(i = if_h(ifh)))
        return 1;
    if (!(c = cl_h(i, clh)))
        return 2;
    if (op == 2)
        free_atts(&c->atts);
    else if (!op)
        detach(c, flh);
    else if (!fl_h(flh))
        return 3;
    else
        attach(c, flh);
    return 0;
}

static void cl_filter_j(JNIEnv *e, jint ifh, jint clh, jint flh, int op)
{
    int rc;
    LOCK;
    rc = cl_filter(ifh, clh, flh, op);
    UNLOCK;
    fail(e, rc, rc == 1 ? ifh : rc == 2 ? clh : flh);
}

SC(void, addClFilter0)(JNIEnv *e, jobject self, jint ifh, jint clh, jint flh) { cl_filter_j(e, ifh, clh, flh, 1); }
SC(void, removeClFilter0)(JNIEnv *e, jobject self, jint ifh, jint clh, jint flh) { cl_filter_j(e, ifh, clh, flh, 0); }
SC(void, removeClFilters0)(JNIEnv *e, jobject self, jint ifh, jint clh) { cl_filter_j(e, ifh, clh, 0, 2); }

/* attaches the class's filters and dynamic filters */
SC(void, addClFilters0)(JNIEnv *e, jobject self, jint ifh, jint clh, jobject cl)
{
    int pass, k, n, h;
    jobjectArray a;
    jobject fl;
    for (pass = 0; pass < 2; pass++) {
        a = pass ? CO(cl, clDynFilters) : CO(cl, clFilters);
        n = !EXC && a ? E->GetArrayLength(e, a) : 0;
        for (k = 0; k < n; k++) {
            fl = E->GetObjectArrayElement(e, a, k);
            if (!fl)
                continue;
            h = CI(fl, flHandle);
            if (EXC)
                return;
            DEL(fl);
            cl_filter_j(e, ifh, clh, h, 1);
            if (EXC)
                return;
        }
    }
}

SC(void, setupNetFlow)(JNIEnv *e, jobject self, jobject host, jint port)
{
    net_t *v;
    uint32_t a = 0;
    if (host && rd_host(e, host, &v) > 0)
        a = v[0].a;
    if (host)
        free(v);
    LOCK;
    if (!a && nf_sock >= 0) {
        close(nf_sock);
        nf_sock = -1;
    } else if (a) {
        if (nf_sock < 0)
            nf_sock = socket(AF_INET, SOCK_DGRAM | SOCK_CLOEXEC, 0);
        memset(&nf_to, 0, sizeof nf_to);
        nf_to.sin_family = AF_INET;
        nf_to.sin_port = htons(port);
        nf_to.sin_addr.s_addr = htonl(a);
    }
    UNLOCK;
}

/* ---------------------------------------------------------------- resolvers */
static int proto(const char *s)
{
    struct protoent *p;
    int n = -1;
    if (isdigit((unsigned char)*s))
        return atoi(s);
    pthread_mutex_lock(&rmx);
    if ((p = getprotobyname(s)))
        n = p->p_proto;
    pthread_mutex_unlock(&rmx);
    return n;
}

SC(jint, getProtoByName)(JNIEnv *e, jobject self, jstring s)
{
    char b[256];
    return jstr(e, s, b, sizeof b) || !*b ? -1 : proto(b);
}

static jbyteArray ba4(JNIEnv *e, uint32_t a)       /* a: network order */
{
    jbyteArray r = E->NewByteArray(e, 4);
    if (r)
        E->SetByteArrayRegion(e, r, 0, 4, (jbyte *)&a);
    return r;
}

SC(jbyteArray, performResolveAddress)(JNIEnv *e, jobject self, jstring s)
{
    char b[256];
    struct in_addr a;
    return jstr(e, s, b, sizeof b) || inet_pton(AF_INET, b, &a) != 1 ? 0 : ba4(e, a.s_addr);
}

SC(jbyteArray, performResolveHost)(JNIEnv *e, jobject self, jstring s)
{
    char b[256];
    struct addrinfo hint = {0}, *r;
    uint32_t a;
    hint.ai_family = AF_INET;
    if (jstr(e, s, b, sizeof b) || !*b || getaddrinfo(b, 0, &hint, &r))
        return 0;
    a = ((struct sockaddr_in *)r->ai_addr)->sin_addr.s_addr;
    freeaddrinfo(r);
    return ba4(e, a);
}

SC(jbyteArray, performResolveNetwork)(JNIEnv *e, jobject self, jstring s)
{
    char b[256];
    struct netent *n;
    uint32_t v = 0;
    int ok = 0;
    if (jstr(e, s, b, sizeof b) || !*b)
        return 0;
    pthread_mutex_lock(&rmx);
    if ((n = getnetbyname(b)) && n->n_addrtype == AF_INET) {
        ok = 1;
        for (v = n->n_net; v && !(v & 0xff000000); v <<= 8); /* 10.1 -> 10.1.0.0 */
    }
    pthread_mutex_unlock(&rmx);
    return ok ? ba4(e, htonl(v)) : 0;
}

SC(jint, performResolveService)(JNIEnv *e, jobject self, jstring s)
{
    char b[256];
    struct servent *p;
    int n = -1;
    if (jstr(e, s, b, sizeof b) || !*b)
        return -1;
    pthread_mutex_lock(&rmx);
    if ((p = getservbyname(b, 0)))
        n = ntohs(p->s_port);
    pthread_mutex_unlock(&rmx);
    return n;
}

/* ---------------------------------------------------------------- garbage collection */
SC(jboolean, isClassTimedOut)(JNIEnv *e, jobject self, jint timeout, jint ifh, jint clh)
{
    ifc_t *i;
    cls_t *c = 0;
    int rc, old = 0;
    LOCK;
    rc = !(i = if_h(ifh)) ? 1 : !(c = cl_h(i, clh)) ? 2 : 0;
    if (c)
        old = c->used <= now_ms() - timeout * 1000LL;
    UNLOCK;
    fail(e, rc, rc == 1 ? ifh : clh);
    return old;
}

/* detaches from cl those of its dynamic filters fl that saw no traffic in it for timeout seconds */
SC(jboolean, removeTimedOutFilters)(JNIEnv *e, jobject self, jint timeout, jobject cl, jobjectArray fl)
{
    int ifh = CI(cl, clIfHandle), clh = EXC ? 0 : CI(cl, clHandle), k, n, fh, rc, old = 0;
    long long lim = now_ms() - timeout * 1000LL;
    jboolean any = 0;
    jobject f;
    ifc_t *i;
    cls_t *c;
    att_t *a;
    n = EXC || !fl ? 0 : E->GetArrayLength(e, fl);
    for (k = 0; k < n; k++) {
        if (!(f = E->GetObjectArrayElement(e, fl, k)))
            continue;
        fh = CI(f, flHandle);
        if (EXC)
            return any;
        LOCK;
        rc = !(i = if_h(ifh)) ? 1 : !(c = cl_h(i, clh)) ? 2 : 0;
        if (!rc && (old = !(a = *att_p(c, fh)) || a->used <= lim))
            detach(c, fh);
        UNLOCK;
        if (rc) {
            fail(e, rc, rc == 1 ? ifh : clh);
            return any;
        }
        if (old) {
            if (clRemoveZ)
                E->CallBooleanMethod(e, cl, J.clRemove, f);
            else
                CV(cl, clRemove, f);
            if (!EXC)
                CV(self, cfSendFl, cl, f);
            if (EXC)
                return any;
            any = 1;
        }
        DEL(f);
    }
    return any;
}

/* removes the dynamic filters that no class holds any more */
SC(void, gcDynFilters)(JNIEnv *e, jobject self)
{
    jobjectArray a = CO(self, cfDynArr);
    int k, n = !EXC && a ? E->GetArrayLength(e, a) : 0, h, unused;
    jobject f;
    for (k = 0; k < n; k++) {
        if (!(f = E->GetObjectArrayElement(e, a, k)))
            continue;
        h = CI(f, flHandle);
        if (EXC)
            return;
        LOCK;
        if ((unused = !refs(h, 0)))
            rm_flt(h);
        UNLOCK;
        if (unused) {
            CV(self, cfRmDyn, f);
            if (!EXC)
                CV(f, flSetHandle, NONE);
            if (EXC)
                return;
        }
        DEL(f);
    }
}

/* ---------------------------------------------------------------- QStatsInterface */
#define SI(t, n) JNIEXPORT t JNICALL Java_com_sun_ba_stats_QStatsInterface_##n

/* the class ifh/clh of a running interface, under the lock */
static cls_t *cls_of(int ifh, int clh)
{
    ifc_t *i = if_h(ifh);
    return i && i->up ? cl_h(i, clh) : 0;
}

SI(jobject, getClassStats0)(JNIEnv *e, jobject self, jobject cn, jint ifh, jint clh)
{
    cls_t *c;
    long long b = 0, p = 0;
    if (!ids(e))
        return 0;
    LOCK;
    if ((c = cls_of(ifh, clh))) {
        b = c->bytes;
        p = c->pkts;
    }
    UNLOCK;
    if (!c) {
        qthrow(e, msg[2], cn);
        return 0;
    }
    return NEW(CStats, csNew, cn, (jint)b, (jint)p);
}

static jobject mkflow(JNIEnv *e, jobject cn, flow_t *f)
{
    jobject s = ba4(e, htonl(f->s)), d = ba4(e, htonl(f->d)), r;
    r = EXC ? 0 : NEW(Flow, fwNew, cn, s, d, f->p, f->sp, f->dp, (jint)f->bytes, (jint)f->pkts, (jlong)f->first);
    DEL(s);
    DEL(d);
    return r;
}

SI(jobjectArray, getFlowStats0)(JNIEnv *e, jobject self, jobject cn, jint ifh, jint clh)
{
    cls_t *c;
    flow_t *f, *v = 0;
    int n = 0, k;
    jobjectArray r = 0;
    jobject o;
    if (!ids(e))
        return 0;
    LOCK;
    if ((c = cls_of(ifh, clh))) {
        for (f = c->flows; f; f = f->next)
            n++;
        v = calloc(n + 1, sizeof *v);
        for (n = 0, f = c->flows; f; f = f->next)
            v[n++] = *f;
    }
    UNLOCK;
    if (!c)
        qthrow(e, msg[2], cn);
    else if ((r = E->NewObjectArray(e, n, C.Flow, 0)))
        for (k = 0; k < n && (o = mkflow(e, cn, &v[k])); k++) {
            E->SetObjectArrayElement(e, r, k, o);
            DEL(o);
        }
    free(v);
    return EXC ? 0 : r;
}

/* ---------------------------------------------------------------- QEventDispatcher */
#define ED(t, n) JNIEXPORT t JNICALL Java_com_sun_ba_events_internal_QEventDispatcher_##n

ED(void, initCmf0)(JNIEnv *e, jobject self, jobject name, jboolean initial)
{
    if (!ids(e))
        return;
    LOCK;
    if (g_disp) {
        E->DeleteGlobalRef(e, g_disp);
        E->DeleteGlobalRef(e, g_dname);
    }
    g_disp = E->NewGlobalRef(e, self);
    g_dname = E->NewGlobalRef(e, name);
    stopping = 0;
    UNLOCK;
}

ED(void, deleteCmf0)(JNIEnv *e, jobject self)
{
    LOCK;
    stopping = 1;
    UNLOCK;
    poke();
}

ED(void, enableEvent)(JNIEnv *e, jobject self, jint id)
{
    LOCK;
    evmask |= id;
    UNLOCK;
}

ED(void, disableEvent)(JNIEnv *e, jobject self, jint id)
{
    LOCK;
    evmask &= ~id;
    UNLOCK;
}

/* hands one event to dispatcher.handleEvent */
static void fire(JNIEnv *e, jobject ev)
{
    if (!ev || EXC)
        return;
    CV(g_disp, handle, ev, g_dname);
    if (EXC) {
        E->ExceptionDescribe(e);
        E->ExceptionClear(e);
    }
    DEL(ev);
}

/* an event of class c built as (dispatcher, arg) */
static void fire_of(JNIEnv *e, jclass c, jmethodID m, jobject arg)
{
    if (!EXC)
        fire(e, E->NewObject(e, c, m, g_disp, arg));
}

static jobject mkcn(JNIEnv *e, const char *ifn, int type, const char *cl)
{
    jobject i = NEW(IfName, ifnNew, STR(ifn), (jbyte)type);
    return EXC ? 0 : NEW(CName, cnNew, i, STR(cl));
}

/* "lo_in" -> "lo", 0; "lo_out/cl" -> "lo", 1, *cl = "cl" */
static int parse_if(char *s, char *name, int *type, char **cl)
{
    char *u, *sl = strchr(s, '/');
    if (cl) {
        if (!sl || !sl[1])
            return -1;
        *sl = 0;
        *cl = sl + 1;
    }
    if (!(u = strrchr(s, '_')) || u == s || (strcmp(u, "_in") && strcmp(u, "_out")))
        return -1;
    *type = u[1] == 'o';
    snprintf(name, 64, "%.*s", (int)(u - s), s);
    return 0;
}

static flow_t *count(cls_t *c, flow_t *k, long long len, long long now, int *isnew)
{
    flow_t *f;
    c->bytes += len;
    c->pkts++;
    c->used = now;
    for (f = c->flows; f && (f->s != k->s || f->d != k->d || f->p != k->p || f->sp != k->sp || f->dp != k->dp);
         f = f->next);
    if ((*isnew = !f)) {
        f = calloc(1, sizeof *f);
        *f = *k;
        f->first = now;
        f->next = c->flows;
        c->flows = f;
    }
    f->bytes += len;
    f->pkts++;
    f->last = now;
    return f;
}

static int fmatch(flt_t *f, uint32_t loc, uint32_t rem, flow_t *k)
{
    int j, n;
    svc_t *s;
    for (j = 0; j < f->nl && (loc ^ f->l[j].a) & f->l[j].m; j++);
    if (f->nl && j == f->nl)
        return 0;
    for (j = 0; j < f->nr && (rem ^ f->r[j].a) & f->r[j].m; j++);
    if (f->nr && j == f->nr)
        return 0;
    for (n = 0; n < f->ns; n++) {
        s = &f->s[n];
        if (s->proto && s->proto != k->p)
            continue;
        if (!s->np)
            return 1;
        for (j = 0; j < s->np; j++)
            if ((k->sp >= s->lo[j] && k->sp <= s->hi[j]) || (k->dp >= s->lo[j] && k->dp <= s->hi[j]))
                return 1;
    }
    return !f->ns;
}

static void ev_packet(JNIEnv *e, char **t)
{
    char ifn[64], cn[128];
    int type, isnew, ev = 0;
    struct in_addr s, d;
    flow_t k = {0}, snap;
    long long len, now;
    ifc_t *i;
    cls_t *c, *hit = 0;
    att_t *a;
    flt_t *f;
    if (parse_if(t[0], ifn, &type, 0) || inet_pton(AF_INET, t[1], &s) != 1 || inet_pton(AF_INET, t[2], &d) != 1
        || (k.p = proto(t[3])) < 0) {
        fprintf(stderr, "qosm: bad packet line\n");
        return;
    }
    k.s = ntohl(s.s_addr);
    k.d = ntohl(d.s_addr);
    k.sp = atoi(t[4]);
    k.dp = atoi(t[5]);
    len = atoll(t[6]);
    LOCK;
    if ((i = if_n(ifn, type)) && i->up) {
        now = now_ms();
        count(&i->root, &k, len, now, &isnew);
        /* the local host is the source going out, the destination coming in */
        for (c = i->active ? i->cls : 0; c && !hit; c = c->next)
            for (a = c->atts; a; a = a->next)
                if ((f = fl_h(a->fh)) && fmatch(f, type ? k.s : k.d, type ? k.d : k.s, &k)) {
                    a->used = now;
                    hit = c;
                    break;
                }
        if (!hit && i->active && i->dflt && (c = cl_n(i, "default")) != &i->root)
            hit = c;
        if (hit) {
            snap = *count(hit, &k, len, now, &isnew);
            for (c = hit; c->parent != ROOT && (c = cl_h(i, c->parent));)
                c->used = now;
            if ((ev = isnew && evmask & 32))
                snprintf(cn, sizeof cn, "%s", hit->name);
        }
    }
    UNLOCK;
    if (ev)
        fire_of(e, C.FAE, J.faeNew, mkflow(e, mkcn(e, ifn, type, cn), &snap));
}

typedef struct { flow_t f; int type; unsigned sys; char ifn[64], cn[128]; } snap_t;

static void put(uint8_t **p, uint32_t v, int n)
{
    while (n--)
        *(*p)++ = v >> (8 * n);
}

/* NetFlow v5: 24-byte header, 48-byte records, at most 30 a datagram */
static void netflow(snap_t *v, int n, int sock, struct sockaddr_in *to)
{
    uint8_t b[24 + 30 * 48], *p;
    long long now = now_ms();
    int k, m;
    for (k = 0; k < n; k += m) {
        m = n - k > 30 ? 30 : n - k;
        p = b;
        put(&p, 5, 2), put(&p, m, 2), put(&p, now - t0, 4), put(&p, now / 1000, 4);
        put(&p, now % 1000 * 1000000, 4), put(&p, nf_seq, 4), put(&p, 0, 4);
        nf_seq += m;
        for (snap_t *s = v + k; s < v + k + m; s++) {
            put(&p, s->f.s, 4), put(&p, s->f.d, 4), put(&p, 0, 4);
            put(&p, s->type ? 0 : s->sys, 2), put(&p, s->type ? s->sys : 0, 2);
            put(&p, s->f.pkts, 4), put(&p, s->f.bytes, 4), put(&p, s->f.first - t0, 4), put(&p, s->f.last - t0, 4);
            put(&p, s->f.sp, 2), put(&p, s->f.dp, 2), put(&p, 0, 2), put(&p, s->f.p, 1), put(&p, 0, 1);
            put(&p, 0, 4), put(&p, 0, 4);
        }
        if (sendto(sock, b, p - b, 0, (struct sockaddr *)to, sizeof *to) < 0)
            perror("qosm: netflow");
    }
}

/* ends every flow: NetFlow records of the interfaces' flows, accounting events of the classes' flows */
static void ev_account(JNIEnv *e)
{
    ifc_t *i;
    cls_t *c;
    flow_t *f;
    snap_t *v;
    int n = 0, nr = 0, nc, sock, k;
    struct sockaddr_in to;
    LOCK;
    for (i = ifs; i; i = i->next)
        for (c = &i->root; c; c = c == &i->root ? i->cls : c->next)
            for (f = c->flows; f; f = f->next)
                n++;
    v = calloc(n + 1, sizeof *v);
    sock = nf_sock;
    to = nf_to;
    for (nc = n, i = ifs; i; i = i->next)
        for (c = &i->root; c; c = c == &i->root ? i->cls : c->next) {
            for (f = c->flows; f; f = f->next) {
                snap_t *s = c == &i->root ? &v[nr++] : &v[--nc];
                s->f = *f;
                s->type = i->type;
                s->sys = i->sysidx;
                snprintf(s->ifn, sizeof s->ifn, "%s", i->name);
                snprintf(s->cn, sizeof s->cn, "%s", c->name);
            }
            free_flows(&c->flows);
        }
    k = evmask & 64;
    UNLOCK;
    if (sock >= 0 && nr)
        netflow(v, nr, sock, &to);
    for (nc = nr; k && nc < n && !EXC && E->PushLocalFrame(e, 16) >= 0; nc++) {
        fire_of(e, C.FAC, J.facNew, mkflow(e, mkcn(e, v[nc].ifn, v[nc].type, v[nc].cn), &v[nc].f));
        E->PopLocalFrame(e, 0);
    }
    free(v);
}

static void ev_reset(JNIEnv *e, char *s)
{
    char ifn[64], *cn;
    int type, ev = 0;
    long long b = 0, p = 0;
    ifc_t *i;
    cls_t *c = 0;
    if (parse_if(s, ifn, &type, &cn)) {
        fprintf(stderr, "qosm: bad reset line\n");
        return;
    }
    LOCK;
    if ((i = if_n(ifn, type)) && i->up && (c = cl_n(i, cn))) {
        b = c->bytes;
        p = c->pkts;
        c->bytes = c->pkts = 0;
        ev = evmask & 128;
    }
    UNLOCK;
    if (!c)
        fprintf(stderr, "qosm: reset: no class %s_%s/%s\n", ifn, type ? "out" : "in", cn);
    else if (ev) {
        jobject cl = mkcn(e, ifn, type, cn);
        fire_of(e, C.SRE, J.sreNew, EXC ? 0 : NEW(CStats, csNew, cl, (jint)b, (jint)p));
    }
}

/* an FTP data connection: a generated dynamic filter, installed and attached to the class */
static void ev_ftp(JNIEnv *e, char **t)
{
    char ifn[64], *cn, name[32];
    int type, pr, ok, h;
    ifc_t *i;
    cls_t *c;
    jobject fl, lh, rh;
    flt_t f;
    if (parse_if(t[0], ifn, &type, &cn) || (pr = proto(t[3])) < 0) {
        fprintf(stderr, "qosm: bad ftp line\n");
        return;
    }
    LOCK;
    ok = (i = if_n(ifn, type)) && i->up && (c = cl_n(i, cn)) && c != &i->root && g_conf;
    snprintf(name, sizeof name, "ftpdata%d", ++ftpn);
    UNLOCK;
    if (!ok) {
        fprintf(stderr, "qosm: ftp: no class %s_%s/%s\n", ifn, type ? "out" : "in", cn);
        return;
    }
    lh = NEW(Host, hNew, STR(t[1]));
    rh = EXC ? 0 : NEW(Host, hNew, STR(t[2]));
    fl = EXC ? 0 : E->CallObjectMethod(e, g_conf, J.cfGen, STR(name), lh, rh, (jbyte)pr, atoi(t[4]), atoi(t[5]));
    if (EXC || !fl || rd_flt(e, fl, &f))
        return;
    LOCK;
    h = add_flt(&f);
    if ((i = if_n(ifn, type)) && (c = cl_n(i, cn)))
        attach(c, h);
    UNLOCK;
    CV(fl, flSetHandle, h);
    if (!EXC)
        E->CallVoidMethod(e, g_conf, J.cfAddFl, STR(ifn), (jbyte)type, STR(cn), STR(name));
}

static void line(JNIEnv *e, char *s)
{
    char *t[10], *sv = 0, *p;
    int n = 0;
    jobject u = 0;
    for (p = strtok_r(s, " \t\r", &sv); p && n < 10; p = strtok_r(0, " \t\r", &sv))
        t[n++] = p;
    if (!n || E->PushLocalFrame(e, 32) < 0)
        return;
    if (!strcmp(t[0], "packet") && n == 8)
        ev_packet(e, t + 1);
    else if (!strcmp(t[0], "account") && n == 1)
        ev_account(e);
    else if (!strcmp(t[0], "reset") && n == 2)
        ev_reset(e, t[1]);
    else if (!strcmp(t[0], "ftp") && n == 7)
        ev_ftp(e, t + 1);
    else if (!strcmp(t[0], "restart") && n == 2)
        fire(e, NEW(RST, rstNew, atoi(t[1])));
    else if (!strcmp(t[0], "start") && n <= 2) {
        if (n == 2)
            u = NEW(URL, urlNew, STR(t[1]), JNI_TRUE);
        fire_of(e, C.STA, J.staNew, u);
    } else if (!strcmp(t[0], "stop") && n == 1)
        fire(e, NEW(STO, stoNew, g_disp));
    else
        fprintf(stderr, "qosm: unknown line: %s\n", t[0]);
    if (EXC) {
        E->ExceptionDescribe(e);
        E->ExceptionClear(e);
    }
    E->PopLocalFrame(e, 0);
}

static int stopped(void)
{
    int r;
    LOCK;
    r = stopping;
    UNLOCK;
    return r;
}

/* reads and acts on the device's lines until deleteCmf0 */
ED(void, run)(JNIEnv *e, jobject self)
{
    char buf[4096], junk[64], *nl, *s;
    int fd, len = 0, r;
    struct pollfd pf[2];
    for (;;) {
        if (stopped())
            return;
        LOCK;
        fd = dev_eof ? -1 : dev;
        UNLOCK;
        pf[0].fd = wake[0];
        pf[1].fd = fd;
        pf[0].events = pf[1].events = POLLIN;
        if (poll(pf, fd >= 0 ? 2 : 1, -1) < 0) {
            if (errno == EINTR)
                continue;
            return;
        }
        if (pf[0].revents && read(wake[0], junk, sizeof junk) < 0) {
            /* nothing to drain */
        }
        if (fd < 0 || !pf[1].revents)
            continue;
        LOCK;
        r = fd == dev ? read(fd, buf + len, sizeof buf - 1 - len) : -1;
        if (!r)
            dev_eof = 1;                /* a plain file: read once */
        UNLOCK;
        if (r <= 0)
            continue;
        len += r;
        buf[len] = 0;
        for (s = buf; !stopped() && (nl = strchr(s, '\n')); s = nl + 1) {
            *nl = 0;
            line(e, s);
        }
        len -= s - buf;
        memmove(buf, s, len);
        if (len == sizeof buf - 1)
            len = 0;                    /* a line too long: dropped */
    }
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    if (pipe2(wake, O_NONBLOCK | O_CLOEXEC) < 0)
        return JNI_ERR;
    t0 = now_ms();
    return JNI_VERSION_1_6;
}
