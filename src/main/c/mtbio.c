/*
 * mtbio: the JNI library behind HelloWorld and BiothenticReader. It loads WinSCard
 * (on Linux, libpcsclite) and the reader maker's SDK libraries at run time, and
 * dumps the readers and cards through the SCard functions of the loaded WinSCard.
 */
#include <stdio.h>
#include <unistd.h>
#include <dlfcn.h>
#include <winscard.h>
#include "org_ixrenix_security_biothentic_HelloWorld.h"
#include "org_ixrenix_security_biothentic_BiothenticReader.h"

#define MTBIO_S_SUCCESS 0
#define MTBIO_E_ERR_FILE_NOT_FOUND 1
#define MTBIO_E_ERR_DLL_LOAD 2

/* The SCard functions that the dumps call, each as a pointer p<name>. */
#define SCARD_FUNCTIONS(f) f(SCardEstablishContext) f(SCardListReaders) f(SCardGetStatusChange) \
	f(SCardConnect) f(SCardStatus) f(SCardDisconnect) f(SCardReleaseContext)
#define DECLARE(name) static __typeof__(name) *p##name;
SCARD_FUNCTIONS(DECLARE)

enum { LIB_WINSCARD, LIB_BIOPCSC, LIB_BIOSCARD, LIB_BIOSAM, LIB_BIOAPP, LIB_COUNT };
static void *hLib[LIB_COUNT];

JNIEXPORT void JNICALL Java_org_ixrenix_security_biothentic_HelloWorld_printHello(JNIEnv *env, jobject obj)
{
	printf("Hello World from mtbio !\n");
	fflush(stdout);
}

/*
 * Frees library iLib when it is loaded, then, unless sPathLib is NULL, loads it
 * from sPathLib; for WinSCard also resolves its SCard functions.
 */
static jlong setLib(JNIEnv *env, int iLib, jstring sPathLib)
{
	jlong lRet=MTBIO_S_SUCCESS;
	const char *sPath;

	if (iLib==LIB_WINSCARD) {
#define CLEAR(name) p##name=NULL;
		SCARD_FUNCTIONS(CLEAR)
	}
	if (hLib[iLib]!=NULL) {
		dlclose(hLib[iLib]);
		hLib[iLib]=NULL;
	}
	if (sPathLib==NULL) {
		return (lRet);
	}
	sPath=(*env)->GetStringUTFChars(env, sPathLib, NULL);
	if (access(sPath, F_OK)!=0) {
		lRet=MTBIO_E_ERR_FILE_NOT_FOUND;
	} else if ((hLib[iLib]=dlopen(sPath, RTLD_NOW))==NULL) {
		lRet=MTBIO_E_ERR_DLL_LOAD;
	} else if (iLib==LIB_WINSCARD) {
#define RESOLVE(name) if ((p##name=dlsym(hLib[iLib], #name))==NULL) lRet=MTBIO_E_ERR_DLL_LOAD;
		SCARD_FUNCTIONS(RESOLVE)
	}
	(*env)->ReleaseStringUTFChars(env, sPathLib, sPath);
	if (lRet==MTBIO_E_ERR_DLL_LOAD) {
		setLib(env, iLib, NULL);
	}
	return (lRet);
}

#define INIT_FREE(sName, iLib) \
JNIEXPORT jlong JNICALL Java_org_ixrenix_security_biothentic_BiothenticReader_initDll##sName(JNIEnv *env, jobject obj, jstring sPathLib) \
{ return (setLib(env, iLib, sPathLib)); } \
JNIEXPORT jlong JNICALL Java_org_ixrenix_security_biothentic_BiothenticReader_freeDll##sName(JNIEnv *env, jobject obj) \
{ return (setLib(env, iLib, NULL)); }
INIT_FREE(WinSCard, LIB_WINSCARD)
INIT_FREE(BioPCSC, LIB_BIOPCSC)
INIT_FREE(BioSCard, LIB_BIOSCARD)
INIT_FREE(BioSAM, LIB_BIOSAM)
INIT_FREE(BioApp, LIB_BIOAPP)
