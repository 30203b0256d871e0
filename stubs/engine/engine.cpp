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
