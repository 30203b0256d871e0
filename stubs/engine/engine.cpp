/*
 * STAND-IN FOR THE ENGINE. The real engine that loads the modules (a C++ server with an embedded
 * JVM) cannot be had here and is not rebuilt. This library, libengine.so, serves every native
 * method of the API with a plain model of one request, so that the API's own code and the modules
 * written against it run. Engine.java beside it is the host's face; it lists the request's fields
 * and lists that the natives read and write.
 */
#include <jni.h>
#include <algorithm>
#include <semaphore.h>
#include <sys/stat.h>
#include <sched.h>
#include <cstdarg>
#include <cstdio>
#include <cstdlib>
#include <cstring>
#include <fstream>
#include <iostream>
#include <map>
#include <mutex>
#include <sstream>
#include <string>
#include <vector>

using namespace std;
typedef string str;

#define OK 0
#define ERR (-1)
#define TYPE_CHAR 0x54455854
#define CALL "Lcom/cytetro/lassopro/LassoCall;"
#define LC(m) extern "C" JNIEXPORT jint JNICALL Java_com_cytetro_lassopro_LassoCall_##m
#define LCS(m) extern "C" JNIEXPORT jstring JNICALL Java_com_cytetro_lassopro_LassoCall_##m
#define NAT(t, c, m) extern "C" JNIEXPORT t JNICALL Java_cytetro_lasso_##c##_##m
#define HOST(t, m) extern "C" JNIEXPORT t JNICALL Java_engine_Engine_##m
typedef jobject O;

/* ---- The request: named text fields and named lists of name/value entries ---- */

struct E { str n, v; int op; };
typedef vector<E> L;
static map<str, str> F;
static map<str, L> Ls;

static str S(JNIEnv *e, jstring s)
{
	if (!s) return "";
	const char *c = e->GetStringUTFChars(s, 0);
	str r(c);
	e->ReleaseStringUTFChars(s, c);
	return r;
}

static jstring J(JNIEnv *e, const str &s) { return e->NewStringUTF(s.c_str()); }
static jstring JF(JNIEnv *e, const str &k) { return F.count(k) ? J(e, F[k]) : 0; }
static long I(const str &k, long def = 0) { return F.count(k) ? atol(F[k].c_str()) : def; }
static void setI(const str &k, long v) { F[k] = to_string(v); }

static E *find(L &l, const str &n, int nth = 0)
{
	for (auto &x : l)
		if (x.n == n && nth-- == 0) return &x;
	return 0;
}

static int count(L &l, const str &n)
{
	int c = 0;
	for (auto &x : l) c += (x.n == n);
	return c;
}

static E *at(L &l, long i) { return (i >= 0 && i < (long)l.size()) ? &l[i] : 0; }

static jobjectArray strings(JNIEnv *e, const vector<str> &v)
{
	jobjectArray a = e->NewObjectArray(v.size(), e->FindClass("java/lang/String"), 0);
	for (size_t i = 0; i < v.size(); i++) e->SetObjectArrayElement(a, i, J(e, v[i]));
	return a;
}

/* ---- Java objects: handles, holders and calls ---- */

static jfieldID fid(JNIEnv *e, O o, const char *n, const char *t) { return e->GetFieldID(e->GetObjectClass(o), n, t); }
static int ref(JNIEnv *e, O o) { return o ? e->GetIntField(o, fid(e, o, "nativeRef", "I")) : 0; }
static void setRef(JNIEnv *e, O o, int r) { if (o) e->SetIntField(o, fid(e, o, "nativeRef", "I"), r); }

static O obj(JNIEnv *e, const char *cls, const char *sig, ...)
{
	va_list a;
	va_start(a, sig);
	jclass c = e->FindClass(cls);
	O o = e->NewObjectV(c, e->GetMethodID(c, "<init>", sig), a);
	va_end(a);
	return o;
}

// An object that the engine hands out: made through its constructor, with a non-zero nativeRef.
static O make(JNIEnv *e, const char *cls, int r = 1)
{
	O o = obj(e, cls, "()V");
	setRef(e, o, r);
	return o;
}

static jmethodID mid(JNIEnv *e, O o, const char *n, const char *sig) { return e->GetMethodID(e->GetObjectClass(o), n, sig); }

// Fills a LassoValue: its data, and its name where one is given.
static int LV(JNIEnv *e, O h, const str &data, const str *name = 0)
{
	if (!h) return ERR;
	e->SetObjectField(h, fid(e, h, "data", "Ljava/lang/String;"), J(e, data));
	e->SetIntField(h, fid(e, h, "dataSize", "I"), data.size());
	e->SetIntField(h, fid(e, h, "type", "I"), TYPE_CHAR);
	if (name) {
		e->SetObjectField(h, fid(e, h, "name", "Ljava/lang/String;"), J(e, *name));
		e->SetIntField(h, fid(e, h, "nameSize", "I"), name->size());
	}
	return OK;
}

static int LVF(JNIEnv *e, O h, const str &k) { return F.count(k) ? LV(e, h, F[k]) : ERR; }
static int IV(JNIEnv *e, O h, long v) { if (!h) return ERR; e->SetLongField(h, fid(e, h, "value", "J"), v); return OK; }

/* ---- Logging: destinations per level last across requests ---- */

static map<int, int> LogDest;

static int logText(int level, const str &text)
{
	int flags = LogDest[level];
	if (flags & 1) cerr << text << endl;
	if ((flags & 2) && F.count("logfile")) ofstream(F["logfile"], ios::app) << text << "\n";
	if (flags & 4) Ls["log"].push_back({to_string(level), text, 0});
	return OK;
}

/* ---- Typed values: a type name, text for scalars, items, members, properties, a Java object ---- */

struct V { str type, text, sub; vector<int> items; map<str, int> members; vector<int> props; O obj; };
static map<int, V> Vs;
static int nextV = 1;

static int alloc(const str &type, const str &text = "")
{
	Vs[nextV] = V{type, text, "", {}, {}, {}, 0};
	return nextV++;
}

static V *val(int h) { auto i = Vs.find(h); return i == Vs.end() ? 0 : &i->second; }
static V *val(JNIEnv *e, O r) { return val(ref(e, r)); }

static bool text(V *v, str &out)
{
	if (!v || !(v->type == "string" || v->type == "integer" || v->type == "decimal"
			|| v->type == "boolean" || v->type == "null" || v->type == "tag")) return false;
	out = v->text;
	return true;
}

static bool number(V *v, double &d)
{
	str s;
	if (!text(v, s) || s.empty()) return false;
	if (v->type == "boolean") { d = (s == "true"); return true; }
	char *end;
	d = strtod(s.c_str(), &end);
	return *end == 0;
}

/* ---- Variables (one store for LassoCall and LassoSessionInfo) and constants ---- */

static map<str, vector<int>> Var;
static map<str, int> Consts;

static void setVar(const str &n, int h, long i)
{
	vector<int> &v = Var[n];
	if (i >= 0 && i < (long)v.size()) v[i] = h;
	else v.push_back(h);
}

static int varText(const str &n, long i, str &out)
{
	vector<int> &v = Var[n];
	return (i >= 0 && i < (long)v.size() && text(val(v[i]), out)) ? OK : ERR;
}

/* ---- Tags, data source modules and the running calls ---- */

struct Tag { O mod; str method; int flags; };
static map<str, Tag> Tags;                  // by "type::tagname"
static map<str, str> Init;                  // type -> name of its FLAG_INITIALIZER tag
struct DSM { O mod; str version, key, publisher; int flags; };
static map<str, DSM> DSs;

typedef vector<pair<str, int>> Params;      // a tag's parameters: name ("" for none), value
struct Frame { str tag; Params params; int self, ret; };
static vector<Frame> Fr;                    // LassoCall.nativeRef is the index + 1

static Frame *fr(JNIEnv *e, O call)
{
	int r = ref(e, call);
	return (r > 0 && r <= (int)Fr.size()) ? &Fr[r - 1] : 0;
}

// Calls a module's method with a LassoCall on a frame of its own: a tag method, or, given the
// connection info, a data source method.
static int callModule(JNIEnv *e, O mod, const str &method, const Frame &f, int action, O info, int *ret)
{
	Fr.push_back(f);
	O call = make(e, "com/cytetro/lassopro/LassoCall", Fr.size());
	jmethodID m = mid(e, mod, method.c_str(), info ? "(" CALL "ILcom/cytetro/lassopro/LassoValue;)I" : "(" CALL "I)I");
	int st = !m ? ERR : info ? e->CallIntMethod(mod, m, call, action, info) : e->CallIntMethod(mod, m, call, action);
	if (!m) e->ExceptionClear();
	setRef(e, call, 0);
	*ret = Fr.back().ret;
	Fr.pop_back();
	return e->ExceptionCheck() ? ERR : st;
}

static int runTag(JNIEnv *e, const str &key, const str &name, const Params &params, int self, int *ret)
{
	auto t = Tags.find(key);
	return t == Tags.end() ? ERR : callModule(e, t->second.mod, t->second.method, {name, params, self, 0}, 0, 0, ret);
}

extern "C" JNIEXPORT void JNICALL Java_com_cytetro_lassopro_LassoTagModule_registerTagModule(JNIEnv *e, O mod,
	jstring name, jstring type, jstring tag, jint flags, jstring)
{
	str key = S(e, type) + "::" + S(e, tag);
	Tags[key] = {e->NewGlobalRef(mod), S(e, name), flags};
	if (flags & 1) Init[S(e, type)] = S(e, tag);
}

extern "C" JNIEXPORT void JNICALL Java_com_cytetro_lassopro_LassoDSModule_registerDSModule(JNIEnv *e, O mod,
	jstring name, jstring version, jint flags, jstring key, jstring publisher)
{
	DSs[S(e, name)] = {e->NewGlobalRef(mod), S(e, version), S(e, key), S(e, publisher), flags};
}

/* ---- Host face (Engine.java) ---- */

static void clearAnswer(JNIEnv *e);

HOST(void, reset)(JNIEnv *e, jclass)
{
	F.clear();
	Ls.clear();
	Var.clear();
	clearAnswer(e);
}

HOST(void, set)(JNIEnv *e, jclass, jstring k, jstring v)
{
	if (v) F[S(e, k)] = S(e, v);
	else F.erase(S(e, k));
}

HOST(jstring, get)(JNIEnv *e, jclass, jstring k) { return JF(e, S(e, k)); }

HOST(void, add)(JNIEnv *e, jclass, jstring l, jstring n, jstring v)
{
	if (S(e, l) == "variables") Var[S(e, n)].push_back(alloc("string", S(e, v)));
	else Ls[S(e, l)].push_back({S(e, n), S(e, v), 0});
}

HOST(jobjectArray, list)(JNIEnv *e, jclass, jstring l)
{
	vector<str> r;
	if (S(e, l) == "variables") {
		for (auto &x : Var)
			for (int h : x.second) { str t; text(val(h), t); r.push_back(x.first + "=" + t); }
	} else {
		for (auto &x : Ls[S(e, l)]) r.push_back(x.n + "=" + x.v);
	}
	return strings(e, r);
}

HOST(void, clear)(JNIEnv *e, jclass, jstring l) { Ls.erase(S(e, l)); }
HOST(O, make)(JNIEnv *e, jclass, jstring cls) { return make(e, S(e, cls).c_str()); }
HOST(jboolean, hasModule)(JNIEnv *e, jclass, jstring n) { return DSs.count(S(e, n)) > 0; }

HOST(jint, runNative)(JNIEnv *e, jclass, jstring tag)
{
	Params p;
	for (auto &x : Ls["params"]) p.push_back({x.n, alloc("string", x.v)});
	int ret = 0, st = runTag(e, "::" + S(e, tag), S(e, tag), p, 0, &ret);
	str t;
	if (text(val(ret), t)) F["output"] += t;
	return st;
}

HOST(jint, runModule)(JNIEnv *e, jclass, jstring name, jint action)
{
	str n = S(e, name);
	if (!F.count("dsmodule")) F["dsmodule"] = n;
	O info = obj(e, "com/cytetro/lassopro/LassoValue", "(Ljava/lang/String;Ljava/lang/String;)V", name, JF(e, "host"));
	int ret;
	return callModule(e, DSs[n].mod, n, {n, {}, 0, 0}, action, info, &ret);
}

/* ---- LassoCall: tags ---- */

LC(getTagName)(JNIEnv *e, O o, O r) { Frame *f = fr(e, o); return f ? LV(e, r, f->tag) : ERR; }
LC(getTagParamCount)(JNIEnv *e, O o, O r) { Frame *f = fr(e, o); return f ? IV(e, r, f->params.size()) : ERR; }

LC(getTagParam)(JNIEnv *e, O o, jint i, O r)
{
	Frame *f = fr(e, o);
	str t;
	if (!f || i < 0 || i >= (int)f->params.size() || !text(val(f->params[i].second), t)) return ERR;
	return LV(e, r, t, &f->params[i].first);
}

static int findParam(Frame *f, const str &n)
{
	if (f)
		for (auto &p : f->params)
			if (p.first == n) return p.second;
	return 0;
}

LC(tagParamIsDefined)(JNIEnv *e, O o, jstring n) { return findParam(fr(e, o), S(e, n)) != 0; }

LC(findTagParam)(JNIEnv *e, O o, jstring n, O r)
{
	str t;
	return text(val(findParam(fr(e, o), S(e, n))), t) ? LV(e, r, t) : ERR;
}

LC(getTagEncoding)(JNIEnv *e, O, O r) { return IV(e, r, I("encoding")); }
LC(outputTagData)(JNIEnv *e, O, jstring d) { F["output"] += S(e, d); return OK; }
LC(setResultCode)(JNIEnv *, O, jint c) { setI("resultcode", c); return OK; }
LC(setResultMessage)(JNIEnv *e, O, jstring m) { F["resultmessage"] = S(e, m); return OK; }

/* ---- LassoCall: data sources ---- */

LC(getDataSourceName)(JNIEnv *e, O, O name, O type, O db)
{
	IV(e, type, I("dstype"));
	LVF(e, db, "database");
	return LVF(e, name, "datasource");
}

LC(getSchemaName)(JNIEnv *e, O, O r) { return LVF(e, r, "schema"); }
LC(getTableName)(JNIEnv *e, O, O r) { return LVF(e, r, "table"); }
LC(getDataSourceModuleName)(JNIEnv *e, O, O r) { return LVF(e, r, "dsmodule"); }
LC(getPrimaryKeyColumn)(JNIEnv *e, O, O r) { return LVF(e, r, "keycolumn"); }

// The data host: its host and user, and the password in the three-holder form.
LC(getDataHost__Lcom_cytetro_lassopro_LassoValue_2Lcom_cytetro_lassopro_LassoValue_2)(JNIEnv *e, O, O host, O user)
{
	LVF(e, user, "user");
	return LVF(e, host, "host");
}

LC(getDataHost__Lcom_cytetro_lassopro_LassoValue_2Lcom_cytetro_lassopro_LassoValue_2Lcom_cytetro_lassopro_LassoValue_2)(
	JNIEnv *e, O, O host, O user, O password)
{
	LVF(e, user, "user");
	LVF(e, password, "password");
	return LVF(e, host, "host");
}

LC(getSkipRows)(JNIEnv *e, O, O r) { return IV(e, r, I("skip")); }
LC(getMaxRows)(JNIEnv *e, O, O r) { return IV(e, r, I("max", -1)); }
LC(getRowID)(JNIEnv *e, O, O r) { return IV(e, r, I("rowid", -1)); }
LC(setRowID)(JNIEnv *, O, jint id) { setI("rowid", id); return OK; }
LC(getLogicalOp)(JNIEnv *e, O, O r) { return IV(e, r, I("logicalop")); }
LC(getInputColumnCount)(JNIEnv *e, O, O r) { return IV(e, r, Ls["input"].size()); }
LC(getSortColumnCount)(JNIEnv *e, O, O r) { return IV(e, r, Ls["sort"].size()); }
LC(getReturnColumnCount)(JNIEnv *e, O, O r) { return IV(e, r, Ls["return"].size()); }

static int entry(JNIEnv *e, E *x, O r) { return x ? LV(e, r, x->v, &x->n) : ERR; }

LC(getInputColumn)(JNIEnv *e, O, jint i, O r) { return entry(e, at(Ls["input"], i), r); }
LC(getSortColumn)(JNIEnv *e, O, jint i, O r) { return entry(e, at(Ls["sort"], i), r); }
LC(getReturnColumn)(JNIEnv *e, O, jint i, O r) { return entry(e, at(Ls["return"], i), r); }
LC(findInputColumn)(JNIEnv *e, O, jstring n, O r) { return entry(e, find(Ls["input"], S(e, n)), r); }
LC(addDataSourceResult)(JNIEnv *e, O, jstring n) { Ls["dsresults"].push_back({S(e, n), "", 0}); return OK; }

LC(addColumnInfo)(JNIEnv *e, O, jstring n, jint type, jint precision, jint autoInc)
{
	Ls["columns"].push_back({S(e, n), to_string(type) + "," + to_string(precision) + "," + to_string(autoInc), 0});
	return OK;
}

static int addRow(const vector<str> &cells)
{
	str row;
	for (size_t i = 0; i < cells.size(); i++) row += (i ? "\t" : "") + cells[i];
	L &rows = Ls["rows"];
	rows.push_back({to_string(rows.size()), row, 0});
	return OK;
}

LC(addResultRow___3Ljava_lang_String_2)(JNIEnv *e, O, jobjectArray a)
{
	vector<str> cells;
	for (int i = 0; a && i < e->GetArrayLength(a); i++) cells.push_back(S(e, (jstring)e->GetObjectArrayElement(a, i)));
	return addRow(cells);
}

static str bytes(JNIEnv *e, jbyteArray b)
{
	if (!b) return "";
	str s(e->GetArrayLength(b), 0);
	e->GetByteArrayRegion(b, 0, s.size(), (jbyte *)&s[0]);
	return s;
}

LC(addResultRow___3_3B)(JNIEnv *e, O, jobjectArray a)
{
	vector<str> cells;
	for (int i = 0; a && i < e->GetArrayLength(a); i++) cells.push_back(bytes(e, (jbyteArray)e->GetObjectArrayElement(a, i)));
	return addRow(cells);
}

LC(setNumRowsFound)(JNIEnv *, O, jint n) { setI("found", n); return OK; }

/* ---- LassoCall: the request context ---- */

LC(getVariableCount)(JNIEnv *e, O, jstring n, O r) { return IV(e, r, Var[S(e, n)].size()); }

LC(getVariable)(JNIEnv *e, O, jstring n, jint i, O r)
{
	str t;
	return varText(S(e, n), i, t) == OK ? LV(e, r, t) : ERR;
}

LC(setVariable)(JNIEnv *e, O, jstring n, jstring d, jint) { setVar(S(e, n), alloc("string", S(e, d)), 0); return OK; }

LC(removeVariable)(JNIEnv *e, O, jstring n, jint i)
{
	vector<int> &v = Var[S(e, n)];
	if (i < 0 || i >= (int)v.size()) return ERR;
	v.erase(v.begin() + i);
	return OK;
}

LC(getCookieValue)(JNIEnv *e, O, jstring n, O r) { E *x = find(Ls["cookies"], S(e, n)); return x ? LV(e, r, x->v) : ERR; }
LC(getResultHeader)(JNIEnv *e, O, O r) { return LV(e, r, F["header"]); }
LC(setResultHeader)(JNIEnv *e, O, jstring h) { F["header"] = S(e, h); return OK; }
LC(addResultHeader)(JNIEnv *e, O, jstring h) { F["header"] += S(e, h) + "\r\n"; return OK; }

LC(getRequestParam)(JNIEnv *e, O, jint key, O r)
{
	char code[5] = {(char)(key >> 24), (char)(key >> 16), (char)(key >> 8), (char)key, 0};
	E *x = find(Ls["request"], code);
	return x ? LV(e, r, x->v) : ERR;
}

// The lasso parameters, by their LassoRequestParams number: 3 is the page's path, 6 its root.
static const char *lassoParam(int i) { return i == 3 ? "path" : i == 6 ? "root" : 0; }

LC(getLassoParam)(JNIEnv *e, O, jint i, O r)
{
	const char *k = lassoParam(i);
	return LVF(e, r, k ? k : "param" + to_string(i));
}

LC(isLassoLite)(JNIEnv *, O) { return 1; }
LC(isAdministrator)(JNIEnv *, O) { return I("admin") != 0; }

LC(operationAllowed)(JNIEnv *e, O, jint op, jstring section)
{
	for (auto &x : Ls["allowed"])
		if (x.n == S(e, section) && x.v == to_string(op)) return 1;
	return 0;
}

/* ---- Logging ---- */

LC(logSetDestination)(JNIEnv *, jclass, jint level, jint flags) { LogDest[level] = flags; return OK; }
LC(log)(JNIEnv *e, jclass, jint level, jstring t) { return logText(level, S(e, t)); }

/* ---- LassoCall: typed values ---- */

static int give(JNIEnv *e, O r, int h) { if (!r || !val(h)) return ERR; setRef(e, r, h); return OK; }
static int num(double d, int precision = -1)
{
	char b[64];
	if (precision < 0) snprintf(b, sizeof b, "%.15g", d);
	else snprintf(b, sizeof b, "%.*f", precision, d);
	return alloc("decimal", b);
}

static int handles(JNIEnv *e, jobjectArray a, vector<int> &out)
{
	for (int i = 0; a && i < e->GetArrayLength(a); i++) {
		int h = ref(e, e->GetObjectArrayElement(a, i));
		if (!val(h)) return ERR;
		out.push_back(h);
	}
	return OK;
}

static int makePair(int first, int second)
{
	int h = alloc("pair");
	Vs[h].items = {first, second};
	return h;
}

// A value that holds a pair's two items (one only named pair holds none), else 0.
static V *pairAt(int h) { V *v = val(h); return (v && v->type == "pair" && v->items.size() == 2) ? v : 0; }

// Whether another value (an array, map, pair, reference, member or property) still holds h.
static bool held(int h)
{
	for (auto &x : Vs) {
		V &v = x.second;
		if (count(v.items.begin(), v.items.end(), h) || count(v.props.begin(), v.props.end(), h)) return true;
		for (auto &m : v.members)
			if (m.second == h) return true;
	}
	return false;
}

static int copy(JNIEnv *e, V &from, int into = 0)
{
	if (!into) into = alloc("");
	V &v = Vs[into];
	O keep = from.obj ? e->NewGlobalRef(from.obj) : 0;
	if (v.obj) e->DeleteGlobalRef(v.obj);
	v = from;
	v.obj = keep;
	return into;
}

static Params unnamed(const vector<int> &h)
{
	Params p;
	for (int x : h) p.push_back({"", x});
	return p;
}

LC(typeAllocNull)(JNIEnv *e, O, O r) { return give(e, r, alloc("null")); }
LC(typeAllocString)(JNIEnv *e, O, O r, jstring s) { return give(e, r, alloc("string", S(e, s))); }
LC(typeAllocInteger)(JNIEnv *e, O, O r, jlong n) { return give(e, r, alloc("integer", to_string(n))); }
LC(typeAllocDecimal__Lcom_cytetro_lassopro_LassoTypeRef_2D)(JNIEnv *e, O, O r, jdouble d) { return give(e, r, num(d)); }
LC(typeAllocDecimal__Lcom_cytetro_lassopro_LassoTypeRef_2DI)(JNIEnv *e, O, O r, jdouble d, jint p) { return give(e, r, num(d, p)); }
LC(typeAllocBoolean)(JNIEnv *e, O, O r, jboolean b) { return give(e, r, alloc("boolean", b ? "true" : "false")); }
LC(typeAllocCustom)(JNIEnv *e, O, O r, jstring type) { return give(e, r, alloc(S(e, type))); }

LC(typeAllocTag)(JNIEnv *e, O, O r, jstring tag, jstring type)
{
	int h = alloc("tag", S(e, tag));
	Vs[h].sub = S(e, type);
	return give(e, r, h);
}

LC(typeAllocPair)(JNIEnv *e, O, O r, O first, O second)
{
	return (val(e, first) && val(e, second)) ? give(e, r, makePair(ref(e, first), ref(e, second))) : ERR;
}

LC(typeAllocReference)(JNIEnv *e, O, O r, O target)
{
	if (!val(e, target)) return ERR;
	int h = alloc("reference");
	Vs[h].items = {ref(e, target)};
	return give(e, r, h);
}

LC(typeAllocArray)(JNIEnv *e, O, O r, jobjectArray a)
{
	vector<int> h;
	if (handles(e, a, h)) return ERR;
	int n = alloc("array");
	Vs[n].items = h;
	return give(e, r, n);
}

LC(typeAllocMap__Lcom_cytetro_lassopro_LassoTypeRef_2_3Lcom_cytetro_lassopro_LassoTypeRef_2)(JNIEnv *e, O, O r, jobjectArray pairs)
{
	vector<int> h;
	if (handles(e, pairs, h)) return ERR;
	for (int x : h)
		if (!pairAt(x)) return ERR;
	int n = alloc("map");
	Vs[n].items = h;
	return give(e, r, n);
}

LC(typeAllocMap__Lcom_cytetro_lassopro_LassoTypeRef_2_3Lcom_cytetro_lassopro_LassoTypeRef_2_3Lcom_cytetro_lassopro_LassoTypeRef_2)(
	JNIEnv *e, O, O r, jobjectArray keys, jobjectArray values)
{
	vector<int> k, v;
	if (handles(e, keys, k) || handles(e, values, v) || k.size() != v.size()) return ERR;
	int n = alloc("map");
	for (size_t i = 0; i < k.size(); i++) Vs[n].items.push_back(makePair(k[i], v[i]));
	return give(e, r, n);
}

// A new value of a custom type, with its properties; the type's FLAG_INITIALIZER tag runs on it.
LC(typeAlloc)(JNIEnv *e, O, jstring type, jobjectArray props, O r)
{
	vector<int> p;
	if (handles(e, props, p)) return ERR;
	str t = S(e, type);
	int h = alloc(t), ret;
	Vs[h].props = p;
	give(e, r, h);
	return Init.count(t) ? runTag(e, t + "::" + Init[t], Init[t], unnamed(p), h, &ret) : OK;
}

LC(typeGetString)(JNIEnv *e, O, O r, O out) { str t; return text(val(e, r), t) ? LV(e, out, t) : ERR; }
// Integer text reads back exactly; other numbers go through a double.
LC(typeGetInteger)(JNIEnv *e, O, O r, O out)
{
	double d;
	str t;
	char *end;
	if (!number(val(e, r), d) || !text(val(e, r), t)) return ERR;
	long n = strtol(t.c_str(), &end, 10);
	return IV(e, out, *end ? (long)d : n);
}
LC(typeGetBoolean)(JNIEnv *e, O, O r, O out) { double d; return number(val(e, r), d) ? IV(e, out, d != 0) : ERR; }

LC(typeGetDecimal)(JNIEnv *e, O, O r, O out)
{
	double d;
	if (!out || !number(val(e, r), d)) return ERR;
	e->SetDoubleField(out, fid(e, out, "value", "D"), d);
	return OK;
}

static int replace(JNIEnv *e, O r, int h)
{
	V *v = val(e, r);
	if (!v) return ERR;
	v->type = Vs[h].type;
	v->text = Vs[h].text;
	Vs.erase(h);
	return OK;
}

LC(typeSetString)(JNIEnv *e, O, O r, jstring s) { return replace(e, r, alloc("string", S(e, s))); }
LC(typeSetInteger)(JNIEnv *e, O, O r, jlong n) { return replace(e, r, alloc("integer", to_string(n))); }
LC(typeSetDecimal__Lcom_cytetro_lassopro_LassoTypeRef_2D)(JNIEnv *e, O, O r, jdouble d) { return replace(e, r, num(d)); }
LC(typeSetDecimal__Lcom_cytetro_lassopro_LassoTypeRef_2DI)(JNIEnv *e, O, O r, jdouble d, jint p) { return replace(e, r, num(d, p)); }
LC(typeSetBoolean)(JNIEnv *e, O, O r, jboolean b) { return replace(e, r, alloc("boolean", b ? "true" : "false")); }

LC(typeGetName)(JNIEnv *e, O, O r, O out) { V *v = val(e, r); return v ? LV(e, out, v->type) : ERR; }

LC(typeGetProperties)(JNIEnv *e, O, O r, O out)
{
	V *v = val(e, r);
	if (!v) return ERR;
	int h = alloc("array");
	Vs[h].items = Vs[ref(e, r)].props;
	return give(e, out, h);
}

LC(typeGetMember)(JNIEnv *e, O, O r, jstring n, O out)
{
	V *v = val(e, r);
	return (v && v->members.count(S(e, n))) ? give(e, out, v->members[S(e, n)]) : ERR;
}

LC(typeAddMember)(JNIEnv *e, O, O r, jstring n, O member)
{
	V *v = val(e, r);
	if (!v || !val(e, member)) return ERR;
	v->members[S(e, n)] = ref(e, member);
	return OK;
}

LC(typeSetCustomJavaObject)(JNIEnv *e, O, O r, O o)
{
	V *v = val(e, r);
	if (!v) return ERR;
	if (v->obj) e->DeleteGlobalRef(v->obj);
	v->obj = o ? e->NewGlobalRef(o) : 0;
	return OK;
}

extern "C" JNIEXPORT O JNICALL Java_com_cytetro_lassopro_LassoCall_typeGetCustomJavaObject(JNIEnv *e, O, O r)
{
	V *v = val(e, r);
	return (v && v->obj) ? e->NewLocalRef(v->obj) : 0;
}

LC(typeFreeCustomJavaObject)(JNIEnv *e, O, O r)
{
	V *v = val(e, r);
	if (!v || !v->obj) return ERR;
	e->DeleteGlobalRef(v->obj);
	v->obj = 0;
	return OK;
}

LC(typeAssign)(JNIEnv *e, O, O in, O out)
{
	V *v = val(e, in);
	if (!v || !out) return ERR;
	V from = *v;
	setRef(e, out, copy(e, from, val(e, out) ? ref(e, out) : 0));
	return OK;
}

LC(typeDetach)(JNIEnv *e, O, O r) { if (!r) return ERR; setRef(e, r, 0); return OK; }

// Frees the value, unless another value still holds it, and clears the ref.
LC(typeFree)(JNIEnv *e, O, O r)
{
	V *v = val(e, r);
	if (!v) return ERR;
	if (!held(ref(e, r))) {
		if (v->obj) e->DeleteGlobalRef(v->obj);
		Vs.erase(ref(e, r));
	}
	setRef(e, r, 0);
	return OK;
}

/* Arrays and maps, indexed from 0; a map holds pairs, and its keys compare by their text. */

static V *of(JNIEnv *e, O r, const char *type) { V *v = val(e, r); return (v && v->type == type) ? v : 0; }

LC(arrayGetSize)(JNIEnv *e, O, O r, O out) { V *v = of(e, r, "array"); return v ? IV(e, out, v->items.size()) : ERR; }
LC(mapGetSize)(JNIEnv *e, O, O r, O out) { V *v = of(e, r, "map"); return v ? IV(e, out, v->items.size()) : ERR; }

LC(arrayGetElement)(JNIEnv *e, O, O r, jint i, O out)
{
	V *v = of(e, r, "array");
	return (v && i >= 0 && i < (int)v->items.size()) ? give(e, out, v->items[i]) : ERR;
}

LC(arraySetElement)(JNIEnv *e, O, O r, jint i, O value)
{
	V *v = of(e, r, "array");
	if (!v || !val(e, value) || i < 0 || i > (int)v->items.size()) return ERR;
	if (i == (int)v->items.size()) v->items.push_back(ref(e, value));
	else v->items[i] = ref(e, value);
	return OK;
}

LC(arrayRemoveElement)(JNIEnv *e, O, O r, jint i)
{
	V *v = of(e, r, "array");
	if (!v || i < 0 || i >= (int)v->items.size()) return ERR;
	v->items.erase(v->items.begin() + i);
	return OK;
}

static int keyAt(V *map, JNIEnv *e, O key)
{
	str k, t;
	if (!text(val(e, key), k)) return -1;
	for (size_t i = 0; i < map->items.size(); i++) {
		V *p = pairAt(map->items[i]);
		if (p && text(val(p->items[0]), t) && t == k) return i;
	}
	return -1;
}

LC(mapFindElement)(JNIEnv *e, O, O r, O key, O out)
{
	V *v = of(e, r, "map");
	int i = v ? keyAt(v, e, key) : -1;
	return i < 0 ? ERR : give(e, out, Vs[v->items[i]].items[1]);
}

LC(mapGetElement)(JNIEnv *e, O, O r, jint i, O out)
{
	V *v = of(e, r, "map");
	return (v && i >= 0 && i < (int)v->items.size()) ? give(e, out, v->items[i]) : ERR;
}

LC(mapSetElement)(JNIEnv *e, O, O r, O key, O value)
{
	V *v = of(e, r, "map");
	if (!v || !val(e, value) || !val(e, key)) return ERR;
	int i = keyAt(v, e, key);
	if (i < 0) v->items.push_back(makePair(ref(e, key), ref(e, value)));
	else Vs[v->items[i]].items[1] = ref(e, value);
	return OK;
}

LC(mapRemoveElement)(JNIEnv *e, O, O r, O key)
{
	V *v = of(e, r, "map");
	int i = v ? keyAt(v, e, key) : -1;
	if (i < 0) return ERR;
	v->items.erase(v->items.begin() + i);
	return OK;
}

static int pairPart(JNIEnv *e, O r, int part, O out, O set)
{
	V *v = pairAt(ref(e, r));
	if (!v) return ERR;
	if (!set) return give(e, out, v->items[part]);
	if (!val(e, set)) return ERR;
	v->items[part] = ref(e, set);
	return OK;
}

LC(pairGetFirst)(JNIEnv *e, O, O r, O out) { return pairPart(e, r, 0, out, 0); }
LC(pairGetSecond)(JNIEnv *e, O, O r, O out) { return pairPart(e, r, 1, out, 0); }
LC(pairSetFirst)(JNIEnv *e, O, O r, O value) { return pairPart(e, r, 0, 0, value); }
LC(pairSetSecond)(JNIEnv *e, O, O r, O value) { return pairPart(e, r, 1, 0, value); }

/* Typed variables, parameters, self and return values, running tags */

LC(getVariable2)(JNIEnv *e, O, jstring n, O out)
{
	vector<int> &v = Var[S(e, n)];
	if (!v.empty()) return give(e, out, v[0]);
	return Consts.count(S(e, n)) ? give(e, out, Consts[S(e, n)]) : ERR;
}

LC(setVariable2)(JNIEnv *e, O, jstring n, O value)
{
	if (!val(e, value)) return ERR;
	setVar(S(e, n), ref(e, value), 0);
	return OK;
}

LC(registerConstant)(JNIEnv *e, jclass, jstring n, O value)
{
	V *v = val(e, value);
	if (!v) return ERR;
	V from = *v;
	Consts[S(e, n)] = copy(e, from);
	return OK;
}

LC(getTagParam2)(JNIEnv *e, O o, jint i, O out)
{
	Frame *f = fr(e, o);
	for (size_t k = 0; f && k < f->params.size(); k++)
		if (f->params[k].first.empty() && i-- == 0) return give(e, out, f->params[k].second);
	return ERR;
}

LC(findTagParam2)(JNIEnv *e, O o, jstring n, O out) { return give(e, out, findParam(fr(e, o), S(e, n))); }
LC(getTagSelf)(JNIEnv *e, O o, O out) { Frame *f = fr(e, o); return f ? give(e, out, f->self) : ERR; }

LC(returnTagValue)(JNIEnv *e, O o, O r)
{
	Frame *f = fr(e, o);
	if (!f || !val(e, r)) return ERR;
	f->ret = ref(e, r);
	return OK;
}

// Runs the tag named so, a member tag of the type of typeRef (or of a tag reference's type) first.
static int typeRunTag(JNIEnv *e, O r, jstring name, const vector<int> &params, O self, O out)
{
	V *v = val(e, r);
	str tag = S(e, name), type = v ? (v->type == "tag" ? v->sub : v->type) : "";
	if (tag.empty() && v && v->type == "tag") tag = v->text;
	str key = Tags.count(type + "::" + tag) ? type + "::" + tag : "::" + tag;
	int ret = 0, st = runTag(e, key, tag, unnamed(params), ref(e, self) ? ref(e, self) : ref(e, r), &ret);
	if (st == OK && out) setRef(e, out, ret);
	return st;
}

LC(typeRunTag__Lcom_cytetro_lassopro_LassoTypeRef_2Ljava_lang_String_2_3Lcom_cytetro_lassopro_LassoTypeRef_2Lcom_cytetro_lassopro_LassoTypeRef_2Lcom_cytetro_lassopro_LassoTypeRef_2)(
	JNIEnv *e, O, O r, jstring name, jobjectArray params, O self, O out)
{
	vector<int> p;
	return handles(e, params, p) ? ERR : typeRunTag(e, r, name, p, self, out);
}

LC(typeRunTag__Lcom_cytetro_lassopro_LassoTypeRef_2Ljava_lang_String_2Lcom_cytetro_lassopro_LassoTypeRef_2Lcom_cytetro_lassopro_LassoTypeRef_2Lcom_cytetro_lassopro_LassoTypeRef_2)(
	JNIEnv *e, O, O r, jstring name, O params, O self, O out)
{
	V *p = val(e, params);
	return typeRunTag(e, r, name, p ? p->items : vector<int>(), self, out);
}

LC(childrenRun)(JNIEnv *e, O, O r)
{
	int h = alloc("string", F["body"]);
	return val(e, r) ? replace(e, r, h) : give(e, r, h);
}

/* ---- LassoCall: shared store and named semaphores, kept across requests ---- */

static map<str, str> Store;

LC(storeHasData)(JNIEnv *e, O, jstring k, O out) { return IV(e, out, Store.count(S(e, k))); }
LC(storePutData__Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv *e, O, jstring k, jstring d) { Store[S(e, k)] = S(e, d); return OK; }
LC(storePutData__Ljava_lang_String_2_3B)(JNIEnv *e, O, jstring k, jbyteArray d) { Store[S(e, k)] = bytes(e, d); return OK; }
LC(storeGetData)(JNIEnv *e, O, jstring k, O out) { return Store.count(S(e, k)) ? LV(e, out, Store[S(e, k)]) : ERR; }

static map<str, sem_t *> Sems;
static mutex SemLock;

static sem_t *sem(JNIEnv *e, jstring n)
{
	lock_guard<mutex> g(SemLock);
	auto i = Sems.find(S(e, n));
	return i == Sems.end() ? 0 : i->second;
}

LC(createSem)(JNIEnv *e, O, jstring n)
{
	lock_guard<mutex> g(SemLock);
	if (Sems.count(S(e, n))) return ERR;
	sem_t *s = new sem_t;
	sem_init(s, 0, 1);
	Sems[S(e, n)] = s;
	return OK;
}

LC(acquireSem)(JNIEnv *e, O, jstring n) { sem_t *s = sem(e, n); return s ? sem_wait(s) : ERR; }

LC(releaseSem)(JNIEnv *e, O, jstring n)
{
	sem_t *s = sem(e, n);
	int held;
	if (!s || sem_getvalue(s, &held) || held > 0) return ERR;
	return sem_post(s);
}

LC(destroySem)(JNIEnv *e, O, jstring n)
{
	lock_guard<mutex> g(SemLock);
	auto i = Sems.find(S(e, n));
	if (i == Sems.end()) return ERR;
	sem_destroy(i->second);
	delete i->second;
	Sems.erase(i);
	return OK;
}

/* ---- Text, files and paths: against the request's page path and root folder ---- */

static str qualify(const str &p)
{
	if (p.empty() || p[0] == '/') return p;
	size_t slash = F["path"].rfind('/');
	return (slash == str::npos ? "/" : F["path"].substr(0, slash + 1)) + p;
}

static bool readFile(const str &path, str &out)
{
	ifstream in(path, ios::binary);
	if (!in) return false;
	stringstream s;
	s << in.rdbuf();
	out = s.str();
	return true;
}

LC(formatBuffer)(JNIEnv *e, O, jstring t, O out) { return LV(e, out, S(e, t)); }
LC(includeRaw)(JNIEnv *e, O, jstring n, O out) { str t; return readFile(F["root"] + qualify(S(e, n)), t) ? LV(e, out, t) : ERR; }
LCS(fullyQualifyPath)(JNIEnv *e, O, jstring p) { return J(e, qualify(S(e, p))); }
LCS(resolvePath)(JNIEnv *e, O, jstring p) { return J(e, F["root"] + qualify(S(e, p))); }
LCS(getPlatformSpecificPath)(JNIEnv *, jclass, jstring p) { return p; }
LCS(getInternalPath)(JNIEnv *, jclass, jstring p) { return p; }

LC(runRequest)(JNIEnv *e, jclass, jstring request, jstring, jint, jint)
{
	str t;
	if (!readFile(F["root"] + qualify(S(e, request)), t)) return ERR;
	F["response"] = t;
	return OK;
}

/* ---- The older module API (cytetro.lasso): tags, writer, encodings ---- */

// LassoTag.nativeRef: 1 is the running tag; 2 + 2i and 3 + 2i the name and value of parameter i.
#define TAG "cytetro/lasso/LassoTag"

NAT(void, LassoTag, resolve)(JNIEnv *, O, O, O, O) {}
NAT(jint, LassoTag, paramCount)(JNIEnv *e, O o) { return ref(e, o) == 1 ? Ls["params"].size() : 0; }
NAT(jint, LassoTag, getEncoding)(JNIEnv *, O) { return I("encoding"); }

NAT(O, LassoTag, nthParam)(JNIEnv *e, O o, jint i)
{
	if (ref(e, o) != 1 || !at(Ls["params"], i)) return 0;
	return obj(e, "cytetro/lasso/LassoParameter", "(L" TAG ";L" TAG ";)V", make(e, TAG, 2 + 2 * i), make(e, TAG, 3 + 2 * i));
}

NAT(jstring, LassoTag, findParamValue)(JNIEnv *e, O o, jstring n)
{
	E *x = ref(e, o) == 1 ? find(Ls["params"], S(e, n)) : 0;
	return x ? J(e, x->v) : 0;
}

NAT(jboolean, LassoTag, paramIsDefined)(JNIEnv *e, O o, jstring n) { return ref(e, o) == 1 && find(Ls["params"], S(e, n)); }

NAT(jstring, LassoTag, data)(JNIEnv *e, O o)
{
	int r = ref(e, o);
	if (r == 1) return JF(e, "data");
	E *x = r > 1 ? at(Ls["params"], (r - 2) / 2) : 0;
	return x ? J(e, r % 2 ? x->v : x->n) : 0;
}

NAT(void, LassoWriter, writePrivate)(JNIEnv *e, O, jcharArray c, jint off, jint len)
{
	if (len <= 0) return;
	vector<jchar> b(len);
	e->GetCharArrayRegion(c, off, len, b.data());
	if (!e->ExceptionCheck()) F["output"] += S(e, e->NewString(b.data(), len));
}

static str lines(const str &s, const str &br)
{
	str r;
	for (size_t i = 0; i < s.size(); i++) {
		if (s[i] != '\r' && s[i] != '\n') r += s[i];
		else {
			r += br;
			if (s[i] == '\r' && i + 1 < s.size() && s[i + 1] == '\n') i++;
		}
	}
	return r;
}

// The LassoTagEncodings codes: URL (1), HTML for smart and default (3, 5), breaks (4), UTF-8 bytes
// as %XX (6), and their decoding (7, 8); none and raw leave the text as it is.
static str encode(int how, const str &s)
{
	if (how == 4) return lines(s, "<br>");
	str r;
	char b[8];
	for (size_t i = 0; i < s.size(); i++) {
		unsigned char c = s[i];
		if ((how == 1 && !isalnum(c) && !strchr("-_.~", c)) || (how == 6 && c >= 0x80)) {
			snprintf(b, sizeof b, "%%%02X", c);
			r += b;
		} else if ((how == 3 || how == 5) && strchr("&<>\"", c)) {
			r += c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : "&quot;";
		} else if ((how == 7 || how == 8) && c == '%' && i + 2 < s.size() && isxdigit(s[i + 1]) && isxdigit(s[i + 2])) {
			r += (char)strtol(s.substr(i + 1, 2).c_str(), 0, 16);
			i += 2;
		} else {
			r += (how == 8 && c == '+') ? ' ' : (char)c;
		}
	}
	return r;
}

NAT(jstring, LassoSubstitutionTag, handleEncoding)(JNIEnv *e, O, jint how, jstring t) { return t ? J(e, encode(how, S(e, t))) : 0; }

NAT(void, LassoParentTag, formatChildren)(JNIEnv *e, O, O out, O, O, O)
{
	if (out) e->CallVoidMethod(out, mid(e, out, "write", "(Ljava/lang/String;)V"), J(e, F["body"]));
}

NAT(O, LassoStepParentTag, getParent)(JNIEnv *e, O o) { return e->GetObjectField(o, fid(e, o, "parent", "Lcytetro/lasso/LassoParentTag;")); }

NAT(void, LassoHTTPHeader, reset)(JNIEnv *e, O o)
{
	e->SetObjectField(o, fid(e, o, "buffer", "Ljava/lang/StringBuffer;"),
		obj(e, "java/lang/StringBuffer", "(Ljava/lang/String;)V", J(e, "HTTP/1.0 200 OK\r\n")));
}

/* ---- The session ---- */

NAT(O, LassoSessionInfo, getSession)(JNIEnv *e, jclass) { return make(e, "cytetro/lasso/LassoSessionInfo"); }
NAT(O, LassoSessionInfo, inputParams)(JNIEnv *e, O) { return make(e, "cytetro/lasso/LassoInputParams"); }
NAT(O, LassoSessionInfo, outputParams)(JNIEnv *e, O) { return make(e, "cytetro/lasso/LassoOutputParams"); }
NAT(O, LassoSessionInfo, security)(JNIEnv *e, O) { return make(e, "cytetro/lasso/LassoSecurityGuard"); }
NAT(void, LassoSessionInfo, logEvent)(JNIEnv *e, O, jstring t, jboolean warn) { logText(warn ? 1 : 2, S(e, t)); }
NAT(void, LassoSessionInfo, logError)(JNIEnv *e, O, jint code, jstring t) { logText(0, to_string(code) + " " + S(e, t)); }
NAT(void, LassoSessionInfo, logText)(JNIEnv *e, O, jstring t) { logText(2, S(e, t)); }
NAT(jint, LassoSessionInfo, getVariableCount)(JNIEnv *e, O, jstring n) { return Var[S(e, n)].size(); }
NAT(jstring, LassoSessionInfo, findVariable)(JNIEnv *e, O, jstring n, jint i) { str t; return varText(S(e, n), i, t) == OK ? J(e, t) : 0; }
NAT(void, LassoSessionInfo, setVariable)(JNIEnv *e, O, jstring n, jstring v, jint i) { setVar(S(e, n), alloc("string", S(e, v)), i); }
NAT(void, LassoSessionInfo, removeVariable)(JNIEnv *e, O, jstring n) { Var.erase(S(e, n)); }
NAT(void, LassoSessionInfo, yieldTime)(JNIEnv *, O) { sched_yield(); }
NAT(jboolean, LassoSessionInfo, isAdministrator)(JNIEnv *, O) { return I("admin") != 0; }

// A registered data source (Engine.dataSource), else the engine's own.
NAT(O, LassoSessionInfo, getDataSource)(JNIEnv *e, O, jstring n)
{
	static O own = 0;
	jclass c = e->FindClass("engine/Engine");
	O ds = e->CallStaticObjectMethod(c, e->GetStaticMethodID(c, "dataSource", "(Ljava/lang/String;)Lcytetro/lasso/LassoDataSource;"), n);
	if (ds || e->ExceptionCheck()) return ds;
	if (!own) own = e->NewGlobalRef(make(e, "cytetro/lasso/LassoNativeDataSource"));
	return e->NewLocalRef(own);
}

NAT(jboolean, LassoSecurityGuard, showFieldAllowed)(JNIEnv *e, O, jstring, jstring table, jstring field, O)
{
	for (auto &x : Ls["hidden"])
		if (x.n == S(e, table) && x.v == S(e, field)) return false;
	return true;
}

/* ---- Files and page formatting ---- */

NAT(O, LassoUtilities, findFile)(JNIEnv *e, jclass c, jstring name, O info)
{
	jstring q = (jstring)e->CallStaticObjectMethod(c, e->GetStaticMethodID(c, "fullyQualify",
		"(Lcytetro/lasso/LassoSessionInfo;Ljava/lang/String;)Ljava/lang/String;"), info, name);
	if (e->ExceptionCheck()) return 0;
	str path = F["root"] + S(e, q);
	struct stat st;
	if (stat(path.c_str(), &st) || !S_ISREG(st.st_mode)) {
		e->ThrowNew(e->FindClass("java/io/FileNotFoundException"), path.c_str());
		return 0;
	}
	return obj(e, "java/io/File", "(Ljava/lang/String;)V", J(e, path));
}

static void append(JNIEnv *e, O buf, const str &t)
{
	e->CallObjectMethod(buf, mid(e, buf, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;"), J(e, t));
}

NAT(jint, LassoFormatting, formatBuffer)(JNIEnv *e, jclass, O, O buf, O, jstring br, O)
{
	if (!buf) return ERR;
	if (!br) return OK;
	str t = S(e, (jstring)e->CallObjectMethod(buf, mid(e, buf, "toString", "()Ljava/lang/String;")));
	e->CallVoidMethod(buf, mid(e, buf, "setLength", "(I)V"), 0);
	append(e, buf, lines(t, S(e, br)));
	return OK;
}

NAT(jint, LassoFormatting, formatPage)(JNIEnv *e, jclass, jstring path, O, O out, O, O)
{
	str t;
	if (!out || !readFile(F["root"] + qualify(S(e, path)), t)) return ERR;
	append(e, out, t);
	return OK;
}

/* ---- LassoInputParams: the request's fields and lists ---- */

#define IN(t, m) NAT(t, LassoInputParams, m)
#define IN_S(get, set, k) IN(jstring, get)(JNIEnv *e, O) { return JF(e, k); } \
	IN(void, set)(JNIEnv *e, O, jstring s) { F[k] = S(e, s); }
#define IN_I(get, set, k, def) IN(jint, get)(JNIEnv *, O) { return I(k, def); } \
	IN(void, set)(JNIEnv *, O, jint n) { setI(k, n); }
#define IN_FILE(m) IN_S(get##m, set##m, #m)

IN_I(getAction, setAction, "action", 0)
IN_I(getRecID, setRecordID, "rowid", -1)
IN_I(getSkipRecs, setSkipRecs, "skip", 0)
IN_I(getMaxRecs, setMaxRecs, "max", -1)
IN_I(getLogicalOp, setLogicalOp, "logicalop", 0)
IN_S(getTableName, setTableName, "table")
IN_S(getUserName, setUserName, "user")
IN_S(getPassword, setPassword, "password")
IN_S(getToken, setToken, "token")
IN_S(getSqlStatement, setSqlStatement, "sql")
IN_FILE(ResponseFile)
IN_FILE(DuplicateResponseFile)
IN_FILE(DeleteResponseFile)
IN_FILE(AddResponseFile)
IN_FILE(UpdateResponseFile)
IN_FILE(NoResultsErrorFile)
IN_FILE(AddErrorFile)
IN_FILE(ReqFieldMissingErrorFile)
IN_FILE(UpdateErrorFile)
IN_FILE(SecurityErrorFile)
IN(jstring, getDBName)(JNIEnv *e, O) { return JF(e, "database"); }
IN(jstring, getDBAlias)(JNIEnv *e, O) { return JF(e, F.count("dbalias") ? "dbalias" : "database"); }
IN(jstring, getTableAlias)(JNIEnv *e, O) { return JF(e, F.count("tablealias") ? "tablealias" : "table"); }
IN(jstring, getClientAddress)(JNIEnv *e, O) { return JF(e, "clientaddress"); }
IN(jstring, getClientIP)(JNIEnv *e, O) { return JF(e, "clientip"); }
IN(jstring, getClientType)(JNIEnv *e, O) { return JF(e, "clienttype"); }
IN(jstring, getReferrer)(JNIEnv *e, O) { return JF(e, "referrer"); }
IN(jstring, getNamedParam)(JNIEnv *e, O, jint i) { const char *k = lassoParam(i); return JF(e, k ? k : "param" + to_string(i)); }
IN(void, setPrimaryKeyFieldName)(JNIEnv *e, O, jstring s) { F["keycolumn"] = S(e, s); }
IN(void, setPrimaryKeyFieldValue)(JNIEnv *e, O, jstring s) { F["keyvalue"] = S(e, s); }

// Clears what one action asked for, keeping the data source, database, table and user.
IN(void, reset)(JNIEnv *, O)
{
	for (const char *k : {"action", "rowid", "skip", "max", "logicalop", "sql", "token", "keycolumn", "keyvalue"}) F.erase(k);
	for (const char *k : {"input", "sort", "return", "tokens", "prescripts", "presortscripts", "postscripts"}) Ls.erase(k);
}

IN(void, setNamedToken)(JNIEnv *e, O, jstring n, jstring v)
{
	E *x = find(Ls["tokens"], S(e, n));
	if (x) x->v = S(e, v);
	else Ls["tokens"].push_back({S(e, n), S(e, v), 0});
}

static jstring value(JNIEnv *e, E *x) { return x ? J(e, x->v) : 0; }

IN(jstring, getNamedToken)(JNIEnv *e, O, jstring n) { return value(e, find(Ls["tokens"], S(e, n))); }
IN(jstring, getCookieValue)(JNIEnv *e, O, jstring n) { return value(e, find(Ls["cookies"], S(e, n))); }
IN(void, addPreScript)(JNIEnv *e, O, jstring s) { Ls["prescripts"].push_back({"", S(e, s), 0}); }
IN(void, addPreSortScript)(JNIEnv *e, O, jstring s) { Ls["presortscripts"].push_back({"", S(e, s), 0}); }
IN(void, addPostScript)(JNIEnv *e, O, jstring s) { Ls["postscripts"].push_back({"", S(e, s), 0}); }

static E entryOf(JNIEnv *e, O nvp)
{
	return {S(e, (jstring)e->GetObjectField(nvp, fid(e, nvp, "name", "Ljava/lang/String;"))),
		S(e, (jstring)e->GetObjectField(nvp, fid(e, nvp, "value", "Ljava/lang/String;"))),
		e->GetIntField(nvp, fid(e, nvp, "compOp", "I"))};
}

static O pairOf(JNIEnv *e, E *x)
{
	return x ? obj(e, "cytetro/lasso/NameValuePair", "(Ljava/lang/String;Ljava/lang/String;I)V", J(e, x->n), J(e, x->v), x->op) : 0;
}

IN(void, addSearchField)(JNIEnv *e, O, O nvp) { if (nvp) Ls["input"].push_back(entryOf(e, nvp)); }
IN(jint, getNumSearchFields)(JNIEnv *, O) { return Ls["input"].size(); }
IN(O, getNthSearchField)(JNIEnv *e, O, jint i) { return pairOf(e, at(Ls["input"], i)); }
IN(jint, getNumSearchFieldValues)(JNIEnv *e, O, jstring n) { return count(Ls["input"], S(e, n)); }
IN(jstring, getNthSearchFieldValue)(JNIEnv *e, O, jstring n, jint i) { return value(e, find(Ls["input"], S(e, n), i)); }
IN(jint, getNthSearchFieldOperator)(JNIEnv *e, O, jstring n, jint i) { E *x = find(Ls["input"], S(e, n), i); return x ? x->op : -1; }
IN(jboolean, searchFieldExists)(JNIEnv *e, O, jstring n) { return find(Ls["input"], S(e, n)) != 0; }

// A sort field's order is kept as its entry's operator; setSortOrder sets the last one added.
IN(void, addSortField)(JNIEnv *e, O, O nvp) { if (nvp) { E x = entryOf(e, nvp); x.op = 0; Ls["sort"].push_back(x); } }
IN(void, setSortOrder)(JNIEnv *, O, jint order) { if (!Ls["sort"].empty()) Ls["sort"].back().op = order; }
IN(jint, getNumSortFields)(JNIEnv *, O) { return Ls["sort"].size(); }
IN(O, getNthSortField)(JNIEnv *e, O, jint i) { return pairOf(e, at(Ls["sort"], i)); }
IN(jint, getNthSortOrder)(JNIEnv *, O, jint i) { E *x = at(Ls["sort"], i); return x ? x->op : -1; }

IN(void, addReturnField)(JNIEnv *e, O, jstring n) { Ls["return"].push_back({S(e, n), "", 0}); }

IN(jobjectArray, getReturnFields)(JNIEnv *e, O)
{
	vector<str> r;
	for (auto &x : Ls["return"]) r.push_back(x.n);
	return strings(e, r);
}

IN(O, getPrimaryKeyField)(JNIEnv *e, O)
{
	E x = {F["keycolumn"], F["keyvalue"], 4};
	return F["keycolumn"].empty() ? 0 : pairOf(e, &x);
}

/* ---- LassoOutputParams and LassoResultSet: the answer of a data source ---- */

struct Answer { vector<str> names; vector<jboolean> repeats, nulls; vector<int> sizes, types, ids; vector<vector<str>> lists; vector<vector<O>> rows; };
static Answer A;

static void clearRows(JNIEnv *e)
{
	for (auto &r : A.rows)
		for (O c : r) e->DeleteGlobalRef(c);
	A.rows.clear();
	A.ids.clear();
}

static void clearAnswer(JNIEnv *e)
{
	clearRows(e);
	A = Answer();
}

static vector<O> *row(int n)
{
	if (n < 0) return 0;
	if (n >= (int)A.rows.size()) { A.rows.resize(n + 1); A.ids.resize(n + 1); }
	return &A.rows[n];
}

static O newColumn(JNIEnv *e, jstring v) { return e->NewGlobalRef(obj(e, "cytetro/lasso/LassoResultColumn", "(Ljava/lang/String;)V", v)); }

template <class T> static T item(const vector<T> &v, int i, T def) { return (i >= 0 && i < (int)v.size()) ? v[i] : def; }

#define OUT(t, m) NAT(t, LassoOutputParams, m)
OUT(void, reset)(JNIEnv *e, O)
{
	clearAnswer(e);
	for (const char *k : {"found", "total", "errorcode", "errorstring"}) F.erase(k);
}

OUT(jint, getNumFields)(JNIEnv *, O) { return A.names.size(); }
OUT(jint, getNumResultRows)(JNIEnv *, O) { return A.rows.size(); }
OUT(jint, getNumFound)(JNIEnv *, O) { return I("found"); }
OUT(jint, getNumTotal)(JNIEnv *, O) { return I("total"); }
OUT(void, setNumFound)(JNIEnv *, O, jint n) { setI("found", n); }
OUT(void, setNumTotal)(JNIEnv *, O, jint n) { setI("total", n); }
OUT(jint, getErrorCode)(JNIEnv *, O) { return I("errorcode"); }
OUT(void, setErrorCode)(JNIEnv *, O, jint n) { setI("errorcode", n); }
OUT(jstring, getErrorString)(JNIEnv *e, O) { return JF(e, "errorstring"); }
OUT(void, setErrorString)(JNIEnv *e, O, jstring s) { F["errorstring"] = S(e, s); }

OUT(jint, getFieldNum)(JNIEnv *e, O, jstring n)
{
	for (size_t i = 0; i < A.names.size(); i++)
		if (A.names[i] == S(e, n)) return i;
	return -1;
}

OUT(jstring, getFieldName)(JNIEnv *e, O, jint i) { return (i >= 0 && i < (int)A.names.size()) ? J(e, A.names[i]) : 0; }
OUT(jboolean, getRepeats)(JNIEnv *, O, jint i) { return item(A.repeats, i, (jboolean)0); }
OUT(jint, getRepeatSize)(JNIEnv *, O, jint i) { return item(A.sizes, i, -1); }
OUT(jboolean, getFieldNullsOK)(JNIEnv *, O, jint i) { return item(A.nulls, i, (jboolean)0); }
OUT(jint, getDefaultType)(JNIEnv *, O, jint i) { return item(A.types, i, 0); }
OUT(jint, getNumListValues)(JNIEnv *, O, jint i) { return (i >= 0 && i < (int)A.lists.size()) ? (int)A.lists[i].size() : -1; }
OUT(jstring, getListValue)(JNIEnv *e, O, jint f, jint i) { return (f >= 0 && f < (int)A.lists.size() && i >= 0 && i < (int)A.lists[f].size()) ? J(e, A.lists[f][i]) : 0; }
OUT(jobjectArray, getFieldNames)(JNIEnv *e, O) { return strings(e, A.names); }
OUT(O, getResultSet)(JNIEnv *e, O) { return make(e, "cytetro/lasso/LassoResultSet"); }
OUT(void, addFieldName)(JNIEnv *e, O, jstring n) { A.names.push_back(S(e, n)); }
OUT(void, addRepeats)(JNIEnv *, O, jboolean b) { A.repeats.push_back(b); }
OUT(void, addRepeatSize)(JNIEnv *, O, jint n) { A.sizes.push_back(n); }
OUT(void, addNullOK)(JNIEnv *, O, jboolean b) { A.nulls.push_back(b); }
OUT(void, addDefaultType)(JNIEnv *, O, jint t) { A.types.push_back(t); }

OUT(void, addValueList)(JNIEnv *e, O, jobjectArray a)
{
	vector<str> v;
	for (int i = 0; a && i < e->GetArrayLength(a); i++) v.push_back(S(e, (jstring)e->GetObjectArrayElement(a, i)));
	A.lists.push_back(v);
}

// A record id is the one the engine's own data source gave, else the row number from 1.
OUT(jintArray, getRecordIDs)(JNIEnv *e, O)
{
	vector<jint> ids;
	for (size_t i = 0; i < A.ids.size(); i++) ids.push_back(A.ids[i] ? A.ids[i] : i + 1);
	jintArray a = e->NewIntArray(ids.size());
	e->SetIntArrayRegion(a, 0, ids.size(), ids.data());
	return a;
}

OUT(jbooleanArray, getNullsOK)(JNIEnv *e, O)
{
	jbooleanArray a = e->NewBooleanArray(A.nulls.size());
	e->SetBooleanArrayRegion(a, 0, A.nulls.size(), A.nulls.data());
	return a;
}

OUT(jintArray, getDefaultTypes)(JNIEnv *e, O)
{
	jintArray a = e->NewIntArray(A.types.size());
	e->SetIntArrayRegion(a, 0, A.types.size(), A.types.data());
	return a;
}

// The column of a field in a record; a repeating one's repeat by number, else repeat 0 itself.
static O column(JNIEnv *e, int rec, int rep, int field)
{
	if (rec < 0 || rec >= (int)A.rows.size() || field < 0 || field >= (int)A.rows[rec].size()) return 0;
	O c = A.rows[rec][field];
	int n = e->CallIntMethod(c, mid(e, c, "getNumRepeats", "()I"));
	if (n == 0) return rep == 0 ? c : 0;
	return (rep >= 0 && rep < n) ? e->CallObjectMethod(c, mid(e, c, "getNthRepeat", "(I)Lcytetro/lasso/LassoResultColumn;"), rep) : 0;
}

OUT(jint, getNumFieldValues)(JNIEnv *e, O, jint rec, jint rep, jint field)
{
	O c = column(e, rec, rep, field);
	return c ? e->CallIntMethod(c, mid(e, c, "getNumValues", "()I")) : -1;
}

OUT(jstring, getFieldValue)(JNIEnv *e, O, jint rec, jint rep, jint field, jint i)
{
	O c = column(e, rec, rep, field);
	if (!c || i < 0 || i >= e->CallIntMethod(c, mid(e, c, "getNumValues", "()I"))) return 0;
	return (jstring)e->CallObjectMethod(c, mid(e, c, "getNthValue", "(I)Ljava/lang/String;"), i);
}

#define RS(t, m) NAT(t, LassoResultSet, m)
RS(jint, getNumColumns)(JNIEnv *, O) { return A.rows.empty() ? 0 : A.rows[0].size(); }
RS(jint, getNumRows)(JNIEnv *, O) { return A.rows.size(); }
RS(void, reset)(JNIEnv *e, O) { clearRows(e); }
RS(void, finalize)(JNIEnv *e, O o) { setRef(e, o, 0); }

RS(O, getNthColumn)(JNIEnv *e, O, jint r, jint n)
{
	return (r >= 0 && r < (int)A.rows.size() && n >= 0 && n < (int)A.rows[r].size()) ? e->NewLocalRef(A.rows[r][n]) : 0;
}

RS(jobjectArray, getColumns)(JNIEnv *e, O, jint r)
{
	if (r < 0 || r >= (int)A.rows.size()) return 0;
	jobjectArray a = e->NewObjectArray(A.rows[r].size(), e->FindClass("cytetro/lasso/LassoResultColumn"), 0);
	for (size_t i = 0; i < A.rows[r].size(); i++) e->SetObjectArrayElement(a, i, A.rows[r][i]);
	return a;
}

RS(void, addColumn)(JNIEnv *e, O, jint n, O col) { vector<O> *r = row(n); if (r && col) r->push_back(e->NewGlobalRef(col)); }
RS(void, addField)(JNIEnv *e, O, jint n, jstring v) { vector<O> *r = row(n); if (r) r->push_back(newColumn(e, v)); }

RS(void, addRow)(JNIEnv *e, O, jint n, jobjectArray a)
{
	vector<O> *r = row(n);
	for (int i = 0; r && a && i < e->GetArrayLength(a); i++) r->push_back(newColumn(e, (jstring)e->GetObjectArrayElement(a, i)));
}

/* ---- LassoNativeDataSource: the engine's own data source, tables of records in memory kept across requests ---- */

struct Rec { int id; vector<pair<str, str>> f; };
static map<str, map<str, vector<Rec>>> DB;
static int nextRec = 1, lastError = 0;
static str lastErrorText;

static vector<Rec> *table()
{
	auto d = DB.find(F["database"]);
	if (d == DB.end()) return 0;
	auto t = d->second.find(F["table"]);
	return t == d->second.end() ? 0 : &t->second;
}

static str *field(Rec &r, const str &n)
{
	for (auto &f : r.f)
		if (f.first == n) return &f.second;
	return 0;
}

static jint fail(const str &text)
{
	lastError = ERR;
	lastErrorText = text;
	setI("errorcode", ERR);
	F["errorstring"] = text;
	return 0;
}

// Answers with the table's field names and the given records as rows.
static jint answer(JNIEnv *e, vector<Rec> &all, const vector<int> &ids, int found)
{
	clearAnswer(e);
	for (auto &r : all)
		for (auto &f : r.f)
			if (find(A.names.begin(), A.names.end(), f.first) == A.names.end()) A.names.push_back(f.first);
	A.repeats.assign(A.names.size(), 0);
	A.sizes.assign(A.names.size(), 0);
	A.nulls.assign(A.names.size(), 1);
	A.types.assign(A.names.size(), 1);
	for (int id : ids)
		for (auto &r : all)
			if (r.id == id) {
				vector<O> *cells = row(A.rows.size());
				for (auto &n : A.names) { str *v = field(r, n); cells->push_back(newColumn(e, J(e, v ? *v : ""))); }
				A.ids.back() = id;
			}
	setI("found", found);
	setI("total", all.size());
	lastError = 0;
	lastErrorText = "";
	return 1;
}

static bool match(const str &a, int op, const str &b)
{
	char *ea, *eb;
	double x = strtod(a.c_str(), &ea), y = strtod(b.c_str(), &eb);
	int cmp = (!a.empty() && !b.empty() && !*ea && !*eb) ? (x > y) - (x < y) : a.compare(b);
	bool has = a.find(b) != str::npos, begins = a.compare(0, b.size(), b) == 0,
		ends = a.size() >= b.size() && a.compare(a.size() - b.size(), b.size(), b) == 0;
	switch (op) {
		case 1: return has;
		case 3: return ends;
		case 4: return cmp == 0;
		case 5: return !has;
		case 6: return !begins;
		case 7: return !ends;
		case 8: return cmp != 0;
		case 11: return cmp > 0;
		case 12: return cmp >= 0;
		case 13: return cmp < 0;
		case 14: return cmp <= 0;
		default: return begins;
	}
}

// The record that an action names: by its record id, else by its primary key's value.
static Rec *target(vector<Rec> *t)
{
	for (size_t i = 0; t && i < t->size(); i++) {
		str *key = field((*t)[i], F["keycolumn"]);
		if ((*t)[i].id == I("rowid", -1) || (I("rowid", -1) < 0 && key && *key == F["keyvalue"])) return &(*t)[i];
	}
	return 0;
}

static void setFields(Rec &r)
{
	for (auto &x : Ls["input"]) {
		str *v = field(r, x.n);
		if (v) *v = x.v;
		else r.f.push_back({x.n, x.v});
	}
}

#define DS(t, m) NAT(t, LassoNativeDataSource, m)
DS(jint, doWebSearch)(JNIEnv *e, O)
{
	vector<Rec> *t = table();
	if (!t) return fail("No such table");
	bool any = I("logicalop") == 10;
	vector<int> ids;
	for (auto &r : *t) {
		bool ok = !any;
		for (auto &x : Ls["input"]) {
			str *v = field(r, x.n);
			bool m = match(v ? *v : "", x.op, x.v);
			ok = any ? (ok || m) : (ok && m);
		}
		if (ok || Ls["input"].empty()) ids.push_back(r.id);
	}
	long skip = I("skip"), most = I("max", -1), found = ids.size();
	ids.erase(ids.begin(), ids.begin() + max(0L, min(skip, found)));
	if (most >= 0 && most < (long)ids.size()) ids.resize(most);
	return answer(e, *t, ids, found);
}

DS(jint, doWebAdd)(JNIEnv *e, O)
{
	vector<Rec> &t = DB[F["database"]][F["table"]];
	t.push_back({nextRec++, {}});
	setFields(t.back());
	return answer(e, t, {t.back().id}, 1);
}

DS(jint, doWebUpdate)(JNIEnv *e, O)
{
	Rec *r = target(table());
	if (!r) return fail("No record found");
	setFields(*r);
	return answer(e, *table(), {r->id}, 1);
}

DS(jint, doWebDuplicate)(JNIEnv *e, O)
{
	Rec *r = target(table());
	if (!r) return fail("No record found");
	Rec copy = *r;
	copy.id = nextRec++;
	table()->push_back(copy);
	return answer(e, *table(), {copy.id}, 1);
}

DS(jint, doWebDelete)(JNIEnv *e, O)
{
	Rec *r = target(table());
	if (!r) return fail("No record found");
	table()->erase(table()->begin() + (r - &(*table())[0]));
	return answer(e, *table(), {}, 0);
}

DS(jint, doWebShow)(JNIEnv *e, O) { return table() ? answer(e, *table(), {}, 0) : fail("No such table"); }
DS(jint, doWebScripts)(JNIEnv *, O) { return 1; }
DS(jint, doWebSQL)(JNIEnv *, O) { return fail("No SQL in the engine stand-in"); }
DS(jboolean, getDataSourceExists)(JNIEnv *e, O, jstring n) { return DB.count(S(e, n)) > 0; }
DS(jint, getDataSourceCount)(JNIEnv *, O) { return DB.size(); }
DS(jint, getLastErrorCode)(JNIEnv *, O) { return lastError; }
DS(jstring, getLastErrorString)(JNIEnv *e, O) { return J(e, lastErrorText); }

DS(jobjectArray, getDataSourceNames)(JNIEnv *e, O)
{
	vector<str> r;
	for (auto &d : DB) r.push_back(d.first);
	return strings(e, r);
}

DS(jobjectArray, getTableNames)(JNIEnv *e, O, jstring db, O)
{
	vector<str> r;
	auto d = DB.find(S(e, db));
	if (d != DB.end())
		for (auto &t : d->second) r.push_back(t.first);
	return strings(e, r);
}
