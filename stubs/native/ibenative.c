/*
 * Stand-in for libibenative, the native IBE library of com.valrabex.codelogin.ibenative.IBENative.
 * It keeps the algebra of the pairing scheme and none of its hardness: a point {x, y, z} stands
 * for the number t = x mod r, and a pairing value {a, b} for a. So escalar is k*t, addPoints
 * adds, pairing multiplies and powNumber multiplies, all mod r. Numbers are lowercase hex.
 * Only the natives that the SDK's flows call are here.
 */
#include <jni.h>
#include <gmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) Java_com_valrabex_codelogin_ibenative_IBENative_##name

static mpz_t r;
static gmp_randstate_t rnd;
static int ready = 0;

/* Reads hex text, reduced mod r */
static void number(JNIEnv *env, jstring text, mpz_t out) {
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	if (mpz_set_str(out, chars, 16) != 0) {
		mpz_set_ui(out, 0);
	}
	(*env)->ReleaseStringUTFChars(env, text, chars);
	mpz_mod(out, out, r);
}

/* A point or pairing value stands for its first element */
static void first(JNIEnv *env, jobjectArray values, mpz_t out) {
	jstring x = (jstring) (*env)->GetObjectArrayElement(env, values, 0);
	number(env, x, out);
	(*env)->DeleteLocalRef(env, x);
}

static jstring hex(JNIEnv *env, const mpz_t value) {
	char *chars = mpz_get_str(NULL, 16, value);
	jstring text = (*env)->NewStringUTF(env, chars);
	free(chars);
	return text;
}

/* {hex t, rest...} */
static jobjectArray array(JNIEnv *env, const mpz_t t, int length, const char *lead) {
	static const char *tail[] = { "0", "1" };
	jobjectArray out = (*env)->NewObjectArray(env, length, (*env)->FindClass(env, "java/lang/String"), NULL);
	int i = 0;
	if (lead != NULL) {
		(*env)->SetObjectArrayElement(env, out, i++, (*env)->NewStringUTF(env, lead));
	}
	(*env)->SetObjectArrayElement(env, out, i++, hex(env, t));
	for (int j = 0; i < length; i++, j++) {
		(*env)->SetObjectArrayElement(env, out, i, (*env)->NewStringUTF(env, tail[j]));
	}
	return out;
}

JNIEXPORT void JNICALL FN(init)(JNIEnv *env, jobject self, jstring a, jstring b, jstring q, jstring order,
		jobjectArray parameters) {
	if (!ready) {
		mpz_init(r);
		gmp_randinit_default(rnd);
		unsigned long seed = (unsigned long) time(NULL);
		FILE *urandom = fopen("/dev/urandom", "rb");
		if (urandom != NULL) {
			if (fread(&seed, sizeof seed, 1, urandom) != 1) {
				seed ^= (unsigned long) clock();
			}
			fclose(urandom);
		}
		gmp_randseed_ui(rnd, seed);
		ready = 1;
	}
	const char *chars = (*env)->GetStringUTFChars(env, order, NULL);
	mpz_set_str(r, chars, 16);
	(*env)->ReleaseStringUTFChars(env, order, chars);
}

JNIEXPORT jstring JNICALL FN(randomize)(JNIEnv *env, jobject self, jint bits) {
	mpz_t value;
	mpz_init(value);
	do {
		mpz_urandomb(value, rnd, (mp_bitcnt_t) bits);
	} while (mpz_sgn(value) == 0);
	jstring text = hex(env, value);
	mpz_clear(value);
	return text;
}

/* a*b or a+b mod r, as a point (3 elements) or a pairing value (2); clears a and b */
static jobjectArray combine(JNIEnv *env, mpz_t a, mpz_t b, int multiply, int length) {
	if (multiply) {
		mpz_mul(a, a, b);
	} else {
		mpz_add(a, a, b);
	}
	mpz_mod(a, a, r);
	jobjectArray out = array(env, a, length, NULL);
	mpz_clears(a, b, NULL);
	return out;
}

JNIEXPORT jobjectArray JNICALL FN(escalar)(JNIEnv *env, jobject self, jstring k, jobjectArray point) {
	mpz_t a, t;
	mpz_inits(a, t, NULL);
	number(env, k, a);
	first(env, point, t);
	return combine(env, a, t, 1, 3);
}

JNIEXPORT jobjectArray JNICALL FN(addPoints)(JNIEnv *env, jobject self, jobjectArray point1, jobjectArray point2) {
	mpz_t a, b;
	mpz_inits(a, b, NULL);
	first(env, point1, a);
	first(env, point2, b);
	return combine(env, a, b, 0, 3);
}

JNIEXPORT jstring JNICALL FN(addNumbers)(JNIEnv *env, jobject self, jstring x, jstring y) {
	mpz_t a, b;
	mpz_inits(a, b, NULL);
	number(env, x, a);
	number(env, y, b);
	mpz_add(a, a, b);
	mpz_mod(a, a, r);
	jstring text = hex(env, a);
	mpz_clears(a, b, NULL);
	return text;
}

JNIEXPORT jobjectArray JNICALL FN(pairing)(JNIEnv *env, jobject self, jobjectArray point1, jobjectArray point2) {
	mpz_t a, b;
	mpz_inits(a, b, NULL);
	first(env, point1, a);
	first(env, point2, b);
	return combine(env, a, b, 1, 2);
}

JNIEXPORT jobjectArray JNICALL FN(powNumber)(JNIEnv *env, jobject self, jobjectArray z, jstring c) {
	mpz_t a, b;
	mpz_inits(a, b, NULL);
	first(env, z, a);
	number(env, c, b);
	return combine(env, a, b, 1, 2);
}

/* The first n bits of h, h read as 4 bits a hex digit */
JNIEXPORT jstring JNICALL FN(mostSignificantBits)(JNIEnv *env, jobject self, jstring h, jint n) {
	const char *chars = (*env)->GetStringUTFChars(env, h, NULL);
	long width = 4L * (long) strlen(chars);
	mpz_t value;
	mpz_init(value);
	if (mpz_set_str(value, chars, 16) != 0) {
		mpz_set_ui(value, 0);
	}
	(*env)->ReleaseStringUTFChars(env, h, chars);
	if (width > n) {
		mpz_fdiv_q_2exp(value, value, (mp_bitcnt_t) (width - n));
	}
	jstring text = hex(env, value);
	mpz_clear(value);
	return text;
}

/*
 * Checks the server's signature (m, w) on the client's public key pub:
 * R = (e/w) P + (m/w) sP with e = pub, valid when R = m.
 */
JNIEXPORT jobjectArray JNICALL FN(checkecdsa)(JNIEnv *env, jobject self, jstring m, jstring w, jstring pub,
		jobjectArray p, jobjectArray sp) {
	mpz_t mm, ww, e, tp, tsp, u1, u2;
	mpz_inits(mm, ww, e, tp, tsp, u1, u2, NULL);
	number(env, m, mm);
	number(env, w, ww);
	number(env, pub, e);
	first(env, p, tp);
	first(env, sp, tsp);
	int valid = mpz_invert(ww, ww, r);
	if (valid) {
		mpz_mul(u1, e, ww);
		mpz_mul(u2, mm, ww);
		mpz_mul(u1, u1, tp);
		mpz_addmul(u1, u2, tsp);
		mpz_mod(u1, u1, r);
		valid = mpz_cmp(u1, mm) == 0;
	}
	jobjectArray out = array(env, u1, 4, valid ? "true" : "false");
	mpz_clears(mm, ww, e, tp, tsp, u1, u2, NULL);
	return out;
}
