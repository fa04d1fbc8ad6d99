/*
 * Stand-in for the Aleph client library (libJAlephApi.so), which can't be had here: each of
 * the 27 native methods of edu.umd.lims.aleph.JAlephApi hands its arguments to the Java class
 * aleph.server.AlephApiServer (stubs/aleph), which does the work against the stand-in store.
 * Numbers travel boxed as Long; an exception thrown there reaches the caller unchanged.
 */
#include <jni.h>
#include <stdarg.h>

static jobject call(JNIEnv *env, jobject self, const char *name, int n, ...)
{
    jclass server = (*env)->FindClass(env, "aleph/server/AlephApiServer");
    if (server == NULL)
        return NULL;
    jmethodID mid = (*env)->GetStaticMethodID(env, server, "call",
        "(Ljava/lang/Object;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;");
    if (mid == NULL)
        return NULL;
    jobjectArray args = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/Object"), NULL);
    va_list ap;
    va_start(ap, n);
    for (int i = 0; i < n; i++)
        (*env)->SetObjectArrayElement(env, args, i, va_arg(ap, jobject));
    va_end(ap);
    return (*env)->CallStaticObjectMethod(env, server, mid, self, (*env)->NewStringUTF(env, name), args);
}

static jobject box(JNIEnv *env, jlong value)
{
    jclass c = (*env)->FindClass(env, "java/lang/Long");
    return (*env)->CallStaticObjectMethod(env, c,
        (*env)->GetStaticMethodID(env, c, "valueOf", "(J)Ljava/lang/Long;"), value);
}

static jlong unbox(JNIEnv *env, jobject value)
{
    if (value == NULL)
        return 0;
    jclass c = (*env)->FindClass(env, "java/lang/Long");
    return (*env)->CallLongMethod(env, value, (*env)->GetMethodID(env, c, "longValue", "()J"));
}

JNIEXPORT void JNICALL Java_edu_umd_lims_aleph_JAlephApi_finalize(JNIEnv *env, jobject self)
{
    call(env, self, "finalize", 0);
}

JNIEXPORT jobject JNICALL Java_edu_umd_lims_aleph_JAlephApi_doArrival(JNIEnv *env, jobject self, jstring type, jobject arrival)
{
    return call(env, self, "doArrival", 2, type, arrival);
}

JNIEXPORT jobject JNICALL Java_edu_umd_lims_aleph_JAlephApi_doBriefList(JNIEnv *env, jobject self, jlong listId)
{
    return call(env, self, "doBriefList", 1, box(env, listId));
}

JNIEXPORT void JNICALL Java_edu_umd_lims_aleph_JAlephApi_doBudgetTransaction(JNIEnv *env, jobject self, jstring type, jstring id, jstring key, jlong amount)
{
    call(env, self, "doBudgetTransaction", 4, type, id, key, box(env, amount));
}

JNIEXPORT jstring JNICALL Java_edu_umd_lims_aleph_JAlephApi_doCreateHol(JNIEnv *env, jobject self, jstring type, jstring table)
{
    return (jstring) call(env, self, "doCreateHol", 2, type, table);
}

JNIEXPORT jlong JNICALL Java_edu_umd_lims_aleph_JAlephApi_doCreateOrder(JNIEnv *env, jobject self, jstring type, jlong identifier, jlong docNumber, jstring docNumber2, jstring type2)
{
    return unbox(env, call(env, self, "doCreateOrder", 5, type, box(env, identifier), box(env, docNumber), docNumber2, type2));
}

JNIEXPORT jobject JNICALL Java_edu_umd_lims_aleph_JAlephApi_doExpand(JNIEnv *env, jobject self, jstring name, jstring param)
{
    return call(env, self, "doExpand", 2, name, param);
}

JNIEXPORT jobject JNICALL Java_edu_umd_lims_aleph_JAlephApi_doFind(JNIEnv *env, jobject self, jstring query, jlong maxRecords, jstring base)
{
    return call(env, self, "doFind", 3, query, box(env, maxRecords), base);
}

JNIEXPORT jobject JNICALL Java_edu_umd_lims_aleph_JAlephApi_doGenInvoice(JNIEnv *env, jobject self, jstring type, jobject genInvoice)
{
    return call(env, self, "doGenInvoice", 2, type, genInvoice);
}

JNIEXPORT jobject JNICALL Java_edu_umd_lims_aleph_JAlephApi_doGetDoc(JNIEnv *env, jobject self, jstring docNumber)
{
    return call(env, self, "doGetDoc", 1, docNumber);
}

JNIEXPORT jobject JNICALL Java_edu_umd_lims_aleph_JAlephApi_doGetHolAdm(JNIEnv *env, jobject self, jstring type, jstring id, jlong identifier)
{
    return call(env, self, "doGetHolAdm", 3, type, id, box(env, identifier));
}

JNIEXPORT jobject JNICALL Java_edu_umd_lims_aleph_JAlephApi_doInvoice(JNIEnv *env, jobject self, jstring type, jobject invoice)
{
    return call(env, self, "doInvoice", 2, type, invoice);
}

JNIEXPORT jobject JNICALL Java_edu_umd_lims_aleph_JAlephApi_doItem(JNIEnv *env, jobject self, jstring type, jobject item)
{
    return call(env, self, "doItem", 2, type, item);
}

JNIEXPORT jobject JNICALL Java_edu_umd_lims_aleph_JAlephApi_doItemsList(JNIEnv *env, jobject self, jlong docNumber, jstring barcode)
{
    return call(env, self, "doItemsList", 2, box(env, docNumber), barcode);
}

JNIEXPORT jstring JNICALL Java_edu_umd_lims_aleph_JAlephApi_doGetUserByBarcode(JNIEnv *env, jobject self, jstring barcode)
{
    return (jstring) call(env, self, "doGetUserByBarcode", 1, barcode);
}

JNIEXPORT jobject JNICALL Java_edu_umd_lims_aleph_JAlephApi_doGetUserInfo(JNIEnv *env, jobject self, jstring userId)
{
    return call(env, self, "doGetUserInfo", 1, userId);
}

JNIEXPORT void JNICALL Java_edu_umd_lims_aleph_JAlephApi_doLinkItemToHol(JNIEnv *env, jobject self, jlong docNumber, jlong sequence, jlong holDocNumber)
{
    call(env, self, "doLinkItemToHol", 3, box(env, docNumber), box(env, sequence), box(env, holDocNumber));
}

JNIEXPORT jobject JNICALL Java_edu_umd_lims_aleph_JAlephApi_doOrder(JNIEnv *env, jobject self, jstring type, jobject order)
{
    return call(env, self, "doOrder", 2, type, order);
}

JNIEXPORT jobject JNICALL Java_edu_umd_lims_aleph_JAlephApi_doUpdateDocNative(JNIEnv *env, jobject self, jstring type, jstring id, jint nFlds, jobject doc)
{
    return call(env, self, "doUpdateDocNative", 4, type, id, box(env, nFlds), doc);
}

JNIEXPORT jobject JNICALL Java_edu_umd_lims_aleph_JAlephApi_doUpdateDocCheckNative(JNIEnv *env, jobject self, jstring type, jstring id, jint nFlds, jobject doc)
{
    return call(env, self, "doUpdateDocCheckNative", 4, type, id, box(env, nFlds), doc);
}

JNIEXPORT jobject JNICALL Java_edu_umd_lims_aleph_JAlephApi_doVendor(JNIEnv *env, jobject self, jstring type, jobject vendor)
{
    return call(env, self, "doVendor", 2, type, vendor);
}

JNIEXPORT jstring JNICALL Java_edu_umd_lims_aleph_JAlephApi_getServer(JNIEnv *env, jobject self)
{
    return (jstring) call(env, self, "getServer", 0);
}

JNIEXPORT jstring JNICALL Java_edu_umd_lims_aleph_JAlephApi_getLibrary(JNIEnv *env, jobject self)
{
    return (jstring) call(env, self, "getLibrary", 0);
}

JNIEXPORT jstring JNICALL Java_edu_umd_lims_aleph_JAlephApi_getUser(JNIEnv *env, jobject self)
{
    return (jstring) call(env, self, "getUser", 0);
}

JNIEXPORT jstring JNICALL Java_edu_umd_lims_aleph_JAlephApi_getPassword(JNIEnv *env, jobject self)
{
    return (jstring) call(env, self, "getPassword", 0);
}

JNIEXPORT void JNICALL Java_edu_umd_lims_aleph_JAlephApi_instAlephApi(JNIEnv *env, jobject self, jstring server, jstring library, jstring user, jstring password)
{
    call(env, self, "instAlephApi", 4, server, library, user, password);
}

JNIEXPORT void JNICALL Java_edu_umd_lims_aleph_JAlephApi_reset(JNIEnv *env, jobject self)
{
    call(env, self, "reset", 0);
}
