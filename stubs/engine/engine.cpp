/*
 * STAND-IN FOR THE ENGINE. The real engine that loads the modules (a C++ server with an embedded
 * JVM) cannot be had here and is not rebuilt. This library, libengine.so, serves every native
 * method of the API with a plain model of one request, so that the API's own code and the modules
 * written against it run. Engine.java beside it is the host's face; it lists the request's fields
 * and lists that the natives read and write.
 */
#include <jni.h>
#include <semaphore.h>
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

// An object that the engine hands out: made without its constructor, with a non-zero nativeRef.
static O make(JNIEnv *e, const char *cls, int r = 1)
{
	O o = e->AllocObject(e->FindClass(cls));
	setRef(e, o, r);
	return o;
}

static O obj(JNIEnv *e, const char *cls, const char *sig, ...)
{
	va_list a;
	va_start(a, sig);
	jclass c = e->FindClass(cls);
	O o = e->NewObjectV(c, e->GetMethodID(c, "<init>", sig), a);
	va_end(a);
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
static map<str, str> Init;                  // type -> key of its FLAG_INITIALIZER tag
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

static int runTag(JNIEnv *e, const str &key, const str &name, const Params &params, int self, int *ret)
{
	auto t = Tags.find(key);
	if (t == Tags.end()) return ERR;
	Fr.push_back({name, params, self, 0});
	O call = make(e, "com/cytetro/lassopro/LassoCall", Fr.size());
	jmethodID m = mid(e, t->second.mod, t->second.method.c_str(), "(" CALL "I)I");
	int st = m ? e->CallIntMethod(t->second.mod, m, call, 0) : ERR;
	if (!m) e->ExceptionClear();
	setRef(e, call, 0);
	*ret = Fr.back().ret;
	Fr.pop_back();
	return e->ExceptionCheck() ? ERR : st;
}

extern "C" JNIEXPORT void JNICALL Java_com_cytetro_lassopro_LassoTagModule_registerTagModule(JNIEnv *e, O mod,
	jstring name, jstring type, jstring tag, jint flags, jstring)
{
	str key = S(e, type) + "::" + S(e, tag);
	Tags[key] = {e->NewGlobalRef(mod), S(e, name), flags};
	if (flags & 1) Init[S(e, type)] = key;
}

extern "C" JNIEXPORT void JNICALL Java_com_cytetro_lassopro_LassoDSModule_registerDSModule(JNIEnv *e, O mod,
	jstring name, jstring version, jint flags, jstring key, jstring publisher)
{
	DSs[S(e, name)] = {e->NewGlobalRef(mod), S(e, version), S(e, key), S(e, publisher), flags};
}

/* ---- Host face (Engine.java) ---- */

HOST(void, reset)(JNIEnv *, jclass)
{
	F.clear();
	Ls.clear();
	Var.clear();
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
	DSM &d = DSs[n];
	if (!F.count("dsmodule")) F["dsmodule"] = n;
	Fr.push_back({n, {}, 0, 0});
	O call = make(e, "com/cytetro/lassopro/LassoCall", Fr.size());
	O info = obj(e, "com/cytetro/lassopro/LassoValue", "(Ljava/lang/String;Ljava/lang/String;)V", name, JF(e, "host"));
	jmethodID m = mid(e, d.mod, n.c_str(), "(" CALL "ILcom/cytetro/lassopro/LassoValue;)I");
	int st = m ? e->CallIntMethod(d.mod, m, call, action, info) : ERR;
	if (!m) e->ExceptionClear();
	setRef(e, call, 0);
	Fr.pop_back();
	return st;
}

/* ---- LassoCall: tags (J3) ---- */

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

/* ---- LassoCall: data sources (J4) ---- */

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

/* ---- LassoCall: the request context (J6) ---- */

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

/* ---- Logging (J9) ---- */

LC(logSetDestination)(JNIEnv *, jclass, jint level, jint flags) { LogDest[level] = flags; return OK; }
LC(log)(JNIEnv *e, jclass, jint level, jstring t) { return logText(level, S(e, t)); }

/* ---- LassoCall: typed values (J5) ---- */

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

static int copy(JNIEnv *e, V &from, int into = 0)
{
	if (!into) into = alloc("");
	V &v = Vs[into];
	if (v.obj) e->DeleteGlobalRef(v.obj);
	v = from;
	if (v.obj) v.obj = e->NewGlobalRef(v.obj);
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
		if (Vs[x].type != "pair") return ERR;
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
	int h = alloc(S(e, type)), ret;
	Vs[h].props = p;
	give(e, r, h);
	return Init.count(S(e, type)) ? runTag(e, Init[S(e, type)], S(e, type), unnamed(p), h, &ret) : OK;
}

LC(typeGetString)(JNIEnv *e, O, O r, O out) { str t; return text(val(e, r), t) ? LV(e, out, t) : ERR; }
LC(typeGetInteger)(JNIEnv *e, O, O r, O out) { double d; return number(val(e, r), d) ? IV(e, out, (long)d) : ERR; }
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

LC(typeFree)(JNIEnv *e, O, O r)
{
	V *v = val(e, r);
	if (!v) return ERR;
	if (v->obj) e->DeleteGlobalRef(v->obj);
	Vs.erase(ref(e, r));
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
	for (size_t i = 0; i < map->items.size(); i++)
		if (text(val(Vs[map->items[i]].items[0]), t) && t == k) return i;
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
	V *v = of(e, r, "pair");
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

/* ---- LassoCall: shared store and named semaphores (J7), kept across requests ---- */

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

/* ---- Text, files and paths (J8): against the request's page path and root folder ---- */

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
