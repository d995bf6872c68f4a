/*
 * EPerlLib: the native half of jni.eperl.PerlInterpreter. Each Java PerlInterpreter owns one Perl
 * interpreter made here, and every entry makes that interpreter current for the calling thread.
 * Strings cross as UTF-8; variable names come without their sigils.
 */
#include <dlfcn.h>
#include <string.h>
#include <jni.h>
#include <EXTERN.h>
#include <perl.h>

#define ENTER_PERL PerlInterpreter *my_perl = (PerlInterpreter *) (intptr_t) perl; \
  PERL_SET_CONTEXT(my_perl)

EXTERN_C void boot_DynaLoader(pTHX_ CV *cv);

static void xs_init(pTHX)
{
  newXS("DynaLoader::boot_DynaLoader", boot_DynaLoader, __FILE__);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
  static char *args[] = { "", NULL };
  char **argv = args, **envp = NULL;
  int argc = 1;
  Dl_info info;

  /* XS modules are not linked against libperl: the JVM opened it without RTLD_GLOBAL. */
  if (dladdr((void *) perl_alloc, &info))
    dlopen(info.dli_fname, RTLD_NOW | RTLD_GLOBAL | RTLD_NOLOAD);
  PERL_SYS_INIT3(&argc, &argv, &envp);
  return JNI_VERSION_1_4;
}

static void fail(JNIEnv *env, const char *message)
{
  jclass exception = (*env)->FindClass(env, "jni/eperl/InterpreterException");
  if (exception)
    (*env)->ThrowNew(env, exception, message);
}

/* Sets sv to the Java string, or to undef for null; returns sv. */
static SV *set_sv(pTHX_ JNIEnv *env, SV *sv, jstring s)
{
  const char *chars;

  if (!s)
  {
    sv_set_undef(sv);
    return sv;
  }
  chars = (*env)->GetStringUTFChars(env, s, NULL);
  sv_setpvn(sv, chars, strlen(chars));
  SvUTF8_on(sv);
  SvSETMAGIC(sv);
  (*env)->ReleaseStringUTFChars(env, s, chars);
  return sv;
}

static jobjectArray new_array(JNIEnv *env, int length)
{
  return (*env)->NewObjectArray(env, length, (*env)->FindClass(env, "java/lang/String"), NULL);
}

/* Stores the value of sv at index i of the Java array; undef and a missing sv give null. */
static void put(pTHX_ JNIEnv *env, jobjectArray array, int i, SV *sv)
{
  jstring s = sv && SvOK(sv) ? (*env)->NewStringUTF(env, SvPVutf8_nolen(sv)) : NULL;
  (*env)->SetObjectArrayElement(env, array, i, s);
  (*env)->DeleteLocalRef(env, s);
}

/*
 * Returns the package variable with the sigil '$', '@' or '%', made when flags is GV_ADD. Without
 * it, throws when the variable does not exist, or for a scalar, was never set.
 */
static void *variable(pTHX_ JNIEnv *env, jstring name, char sigil, I32 flags)
{
  const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
  void *var = sigil == '$' ? (void *) get_sv(chars, flags)
    : sigil == '@' ? (void *) get_av(chars, flags) : (void *) get_hv(chars, flags);

  if (!var || (!flags && sigil == '$' && !SvOK((SV *) var)))
  {
    fail(env, form("Variable %c%s is not set", sigil, chars));
    var = NULL;
  }
  (*env)->ReleaseStringUTFChars(env, name, chars);
  return var;
}

/*
 * Calls the sub with the arguments in the context, inside the caller's ENTER and LEAVE, which
 * leave $@ as it was; throws its error. Returns the count of values it returned.
 */
static int call(pTHX_ JNIEnv *env, jstring name, jobjectArray args, I32 context)
{
  dSP;
  const char *sub = (*env)->GetStringUTFChars(env, name, NULL);
  jsize i, n = (*env)->GetArrayLength(env, args);
  int count;

  save_scalar(PL_errgv);
  PUSHMARK(SP);
  for (i = 0; i < n; i++)
  {
    jstring arg = (*env)->GetObjectArrayElement(env, args, i);
    XPUSHs(sv_2mortal(set_sv(aTHX_ env, newSV(0), arg)));
    (*env)->DeleteLocalRef(env, arg);
  }
  PUTBACK;
  count = call_pv(sub, context | G_EVAL);
  (*env)->ReleaseStringUTFChars(env, name, sub);
  if (SvTRUE(ERRSV))
    fail(env, SvPVutf8_nolen(ERRSV));
  return count;
}

JNIEXPORT jlong JNICALL Java_jni_eperl_PerlInterpreter_create(JNIEnv *env, jclass c)
{
  static char *args[] = { "", "-w", "-e", "0", NULL };
  PerlInterpreter *my_perl = perl_alloc();

  if (!my_perl)
    return 0;
  PERL_SET_CONTEXT(my_perl);
  perl_construct(my_perl);
  if (perl_parse(my_perl, xs_init, 4, args, NULL) || perl_run(my_perl))
    return 0;
  return (jlong) (intptr_t) my_perl;
}

JNIEXPORT void JNICALL Java_jni_eperl_PerlInterpreter_perlEval(JNIEnv *env, jclass c,
  jlong perl, jstring code)
{
  ENTER_PERL;
  SV *left = get_sv("EPerl::left", GV_ADD);
  SV *sv = set_sv(aTHX_ env, newSV(0), code);

  /* As at a script's top, $@ keeps what the code left there, as from an eval inside it. */
  sv_catpvs(sv, "\n;$EPerl::left = $@;");
  sv_setpvs(left, "");
  eval_sv(sv, G_VOID | G_DISCARD);
  if (!SvTRUE(ERRSV))
    sv_setsv(ERRSV, left);
  SvREFCNT_dec(sv);
}

JNIEXPORT jobjectArray JNICALL Java_jni_eperl_PerlInterpreter_perlCall(JNIEnv *env, jclass c,
  jlong perl, jstring name, jobjectArray args, jint context)
{
  ENTER_PERL;
  dSP;
  jobjectArray result = NULL;
  int i, count;

  ENTER;
  SAVETMPS;
  count = call(aTHX_ env, name, args, context);
  SPAGAIN;
  if (!(*env)->ExceptionCheck(env))
  {
    result = new_array(env, count);
    for (i = 0; i < count; i++)
      put(aTHX_ env, result, i, SP[i - count + 1]);
  }
  SP -= count;
  PUTBACK;
  FREETMPS;
  LEAVE;
  return result;
}

JNIEXPORT jdouble JNICALL Java_jni_eperl_PerlInterpreter_perlCallNumber(JNIEnv *env, jclass c,
  jlong perl, jstring name, jobjectArray args)
{
  ENTER_PERL;
  dSP;
  double result;

  ENTER;
  SAVETMPS;
  call(aTHX_ env, name, args, G_SCALAR);
  SPAGAIN;
  result = (*env)->ExceptionCheck(env) ? 0 : SvNV(TOPs);
  SP--;
  PUTBACK;
  FREETMPS;
  LEAVE;
  return result;
}

JNIEXPORT jstring JNICALL Java_jni_eperl_PerlInterpreter_getScalar(JNIEnv *env, jclass c,
  jlong perl, jstring name)
{
  ENTER_PERL;
  SV *sv = variable(aTHX_ env, name, '$', 0);

  return sv ? (*env)->NewStringUTF(env, SvPVutf8_nolen(sv)) : NULL;
}

JNIEXPORT void JNICALL Java_jni_eperl_PerlInterpreter_setScalar(JNIEnv *env, jclass c,
  jlong perl, jstring name, jstring value)
{
  ENTER_PERL;
  set_sv(aTHX_ env, variable(aTHX_ env, name, '$', GV_ADD), value);
}

JNIEXPORT jint JNICALL Java_jni_eperl_PerlInterpreter_getInt(JNIEnv *env, jclass c,
  jlong perl, jstring name)
{
  ENTER_PERL;
  SV *sv = variable(aTHX_ env, name, '$', 0);

  return sv ? SvIV(sv) : 0;
}

JNIEXPORT void JNICALL Java_jni_eperl_PerlInterpreter_setInt(JNIEnv *env, jclass c,
  jlong perl, jstring name, jint value)
{
  ENTER_PERL;
  sv_setiv_mg(variable(aTHX_ env, name, '$', GV_ADD), value);
}

JNIEXPORT jdouble JNICALL Java_jni_eperl_PerlInterpreter_getNumber(JNIEnv *env, jclass c,
  jlong perl, jstring name)
{
  ENTER_PERL;
  SV *sv = variable(aTHX_ env, name, '$', 0);

  return sv ? SvNV(sv) : 0;
}

JNIEXPORT void JNICALL Java_jni_eperl_PerlInterpreter_setNumber(JNIEnv *env, jclass c,
  jlong perl, jstring name, jdouble value)
{
  ENTER_PERL;
  sv_setnv_mg(variable(aTHX_ env, name, '$', GV_ADD), value);
}

JNIEXPORT jobjectArray JNICALL Java_jni_eperl_PerlInterpreter_getArray(JNIEnv *env, jclass c,
  jlong perl, jstring name)
{
  ENTER_PERL;
  AV *av = variable(aTHX_ env, name, '@', 0);
  jobjectArray result;
  int i;
  SV **sv;

  if (!av)
    return NULL;
  result = new_array(env, av_top_index(av) + 1);
  for (i = 0; i <= av_top_index(av); i++)
  {
    sv = av_fetch(av, i, 0);
    put(aTHX_ env, result, i, sv ? *sv : NULL);
  }
  return result;
}

JNIEXPORT void JNICALL Java_jni_eperl_PerlInterpreter_setArray(JNIEnv *env, jclass c,
  jlong perl, jstring name, jobjectArray values)
{
  ENTER_PERL;
  AV *av = variable(aTHX_ env, name, '@', GV_ADD);
  jsize i, n = (*env)->GetArrayLength(env, values);

  av_clear(av);
  for (i = 0; i < n; i++)
  {
    jstring value = (*env)->GetObjectArrayElement(env, values, i);
    av_push(av, set_sv(aTHX_ env, newSV(0), value));
    (*env)->DeleteLocalRef(env, value);
  }
}

/* Returns the keys and values of %name, one after the other. */
JNIEXPORT jobjectArray JNICALL Java_jni_eperl_PerlInterpreter_getHash(JNIEnv *env, jclass c,
  jlong perl, jstring name)
{
  ENTER_PERL;
  HV *hv = variable(aTHX_ env, name, '%', 0);
  jobjectArray result;
  HE *entry;
  int i = 0;

  if (!hv)
    return NULL;
  ENTER;
  SAVETMPS;
  result = new_array(env, 2 * hv_iterinit(hv));
  while ((entry = hv_iternext(hv)))
  {
    put(aTHX_ env, result, i++, hv_iterkeysv(entry));
    put(aTHX_ env, result, i++, hv_iterval(hv, entry));
  }
  FREETMPS;
  LEAVE;
  return result;
}

/* Sets %name to the keys and values given one after the other. */
JNIEXPORT void JNICALL Java_jni_eperl_PerlInterpreter_setHash(JNIEnv *env, jclass c,
  jlong perl, jstring name, jobjectArray pairs)
{
  ENTER_PERL;
  HV *hv = variable(aTHX_ env, name, '%', GV_ADD);
  jsize i, n = (*env)->GetArrayLength(env, pairs);

  ENTER;
  SAVETMPS;
  hv_clear(hv);
  for (i = 0; i + 1 < n; i += 2)
  {
    jstring key = (*env)->GetObjectArrayElement(env, pairs, i);
    jstring value = (*env)->GetObjectArrayElement(env, pairs, i + 1);
    hv_store_ent(hv, sv_2mortal(set_sv(aTHX_ env, newSV(0), key)),
      set_sv(aTHX_ env, newSV(0), value), 0);
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, value);
  }
  FREETMPS;
  LEAVE;
}
