/*
 * mtbio: the JNI library behind HelloWorld and BiothenticReader. It loads WinSCard
 * (on Linux, libpcsclite) and the reader maker's SDK libraries at run time, and
 * dumps the readers and cards through the SCard functions of the loaded WinSCard.
 */
#include <stdio.h>
#include <string.h>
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

#define DUMP_READER_LIST 1
#define DUMP_READER_INFO 2
#define DUMP_SMART_CARD 4
#define DUMP_SAM 8

/* Appends a formatted line to the dump. */
#define APPEND(...) (iLen+=snprintf(sDump+iLen, sizeof(sDump)-iLen, __VA_ARGS__), iLen=iLen<sizeof(sDump) ? iLen : sizeof(sDump)-1)
#define APPEND_ERROR(sCall, rv) APPEND("ERROR %s: 0x%lX\n", sCall, (unsigned long)(rv))

/*
 * Dumps, a line per item, what iWhat selects: the readers' names, each reader's
 * state, then the card in the first slot (the smart card) and in the second (the SAM).
 */
static jstring dump(JNIEnv *env, int iWhat)
{
	static const char *sSlot[]={"Smart card", "SAM"};
	char sDump[8192], sReaders[2048], *sReader[16], sName[256];
	size_t iLen=0;
	int i, iCount=0;
	SCARDCONTEXT hContext;
	SCARDHANDLE hCard;
	SCARD_READERSTATE state;
	DWORD dwLen=sizeof(sReaders), dwNameLen, dwState, dwProtocol, dwAtrLen, dwByte;
	BYTE atr[MAX_ATR_SIZE];
	LONG rv;

	sDump[0]='\0';
	if (pSCardEstablishContext==NULL) {
		APPEND("ERROR WinSCard not loaded\n");
		return ((*env)->NewStringUTF(env, sDump));
	}
	rv=pSCardEstablishContext(SCARD_SCOPE_SYSTEM, NULL, NULL, &hContext);
	if (rv!=SCARD_S_SUCCESS) {
		APPEND_ERROR("SCardEstablishContext", rv);
		return ((*env)->NewStringUTF(env, sDump));
	}
	rv=pSCardListReaders(hContext, NULL, sReaders, &dwLen);
	if (rv!=SCARD_S_SUCCESS) {
		APPEND_ERROR("SCardListReaders", rv);
	}
	for (i=0; rv==SCARD_S_SUCCESS && sReaders[i]!='\0' && iCount<16; i+=strlen(sReaders+i)+1) {
		sReader[iCount++]=sReaders+i;
	}
	for (i=0; i<iCount && (iWhat & DUMP_READER_LIST); i++) {
		APPEND("Reader: %s\n", sReader[i]);
	}
	for (i=0; i<iCount && (iWhat & DUMP_READER_INFO); i++) {
		memset(&state, 0, sizeof(state));
		state.szReader=sReader[i];
		state.dwCurrentState=SCARD_STATE_UNAWARE;
		rv=pSCardGetStatusChange(hContext, 0, &state, 1);
		if (rv!=SCARD_S_SUCCESS) {
			APPEND_ERROR("SCardGetStatusChange", rv);
		} else {
			APPEND("%s: %s\n", sReader[i], (state.dwEventState & SCARD_STATE_PRESENT) ? "card present" : "empty");
		}
	}
	for (i=0; i<2; i++) {
		if ((iWhat & (DUMP_SMART_CARD<<i))==0) {
			continue;
		}
		if (i>=iCount) {
			APPEND("%s: no reader\n", sSlot[i]);
			continue;
		}
		rv=pSCardConnect(hContext, sReader[i], SCARD_SHARE_SHARED, SCARD_PROTOCOL_T0 | SCARD_PROTOCOL_T1, &hCard, &dwProtocol);
		if (rv==SCARD_E_NO_SMARTCARD || rv==SCARD_W_REMOVED_CARD) {
			APPEND("%s (%s): no card\n", sSlot[i], sReader[i]);
			continue;
		} else if (rv!=SCARD_S_SUCCESS) {
			APPEND_ERROR("SCardConnect", rv);
			continue;
		}
		dwNameLen=sizeof(sName);
		dwAtrLen=sizeof(atr);
		rv=pSCardStatus(hCard, sName, &dwNameLen, &dwState, &dwProtocol, atr, &dwAtrLen);
		if (rv!=SCARD_S_SUCCESS) {
			APPEND_ERROR("SCardStatus", rv);
		} else {
			APPEND("%s (%s): ATR", sSlot[i], sReader[i]);
			for (dwByte=0; dwByte<dwAtrLen; dwByte++) {
				APPEND(" %02X", atr[dwByte]);
			}
			APPEND(", protocol T=%d\n", dwProtocol==SCARD_PROTOCOL_T1 ? 1 : 0);
		}
		pSCardDisconnect(hCard, SCARD_LEAVE_CARD);
	}
	pSCardReleaseContext(hContext);
	return ((*env)->NewStringUTF(env, sDump));
}

#define DUMP(sName, iWhat) \
JNIEXPORT jstring JNICALL Java_org_ixrenix_security_biothentic_BiothenticReader_getDump##sName(JNIEnv *env, jobject obj) \
{ return (dump(env, iWhat)); }
DUMP(ReaderList, DUMP_READER_LIST)
DUMP(ReaderInfo, DUMP_READER_INFO)
DUMP(SmartCardInfo, DUMP_SMART_CARD)
DUMP(SAMInfo, DUMP_SAM)
DUMP(AllInfo, DUMP_READER_LIST | DUMP_READER_INFO | DUMP_SMART_CARD | DUMP_SAM)
