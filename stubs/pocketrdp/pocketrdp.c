/*
 * A plain stand-in for the native RDP engine pocketrdp (JNI side of app.tellalix.RdpBridge).
 * It does what an RDP client does up to the server's certificate: TCP to target:port, an X.224
 * Connection Request (in TPKT) offering TLS, the Connection Confirm, the TLS handshake with
 * OpenSSL (no verification here: the app decides through onCertificate). After that it draws no
 * remote desktop: it sends frames of the requested size, a plain background with a mark at the
 * last pointer position, on connect and after each input, until cancelNative or the peer closes.
 */
#include <jni.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>
#include <openssl/ssl.h>
#include <openssl/x509.h>

/* Results of execute: 0 after cancel, otherwise what failed. */
enum { DONE = 0, NO_CONNECTION = 1, NO_TLS = 2, CERTIFICATE_REFUSED = 3, PEER_CLOSED = 4 };

struct session {
  pthread_mutex_t lock;
  int cancelled, dirty, x, y;
};

static int bad(struct session *s) {
  pthread_mutex_lock(&s->lock);
  int out = s->cancelled;
  pthread_mutex_unlock(&s->lock);
  return out;
}

static int changed(struct session *s) {
  pthread_mutex_lock(&s->lock);
  int out = s->dirty;
  pthread_mutex_unlock(&s->lock);
  return out;
}

static int dial(const char *host, int port) {
  char service[16];
  struct addrinfo hints = {0}, *found, *at;
  int fd = -1;
  snprintf(service, sizeof service, "%d", port);
  hints.ai_socktype = SOCK_STREAM;
  if (getaddrinfo(host, service, &hints, &found) != 0) return -1;
  for (at = found; at && fd < 0; at = at->ai_next) {
    fd = socket(at->ai_family, at->ai_socktype, at->ai_protocol);
    if (fd >= 0 && connect(fd, at->ai_addr, at->ai_addrlen) != 0) { close(fd); fd = -1; }
  }
  freeaddrinfo(found);
  return fd;
}

static int read_full(int fd, unsigned char *into, int size) {
  for (int done = 0, got; done < size; done += got)
    if ((got = (int) read(fd, into + done, size - done)) <= 0) return -1;
  return 0;
}

/* X.224 Connection Request with RDP_NEG_REQ asking for PROTOCOL_SSL; 1 if the confirm selects it. */
static int negotiate(int fd) {
  static const unsigned char request[19] = {
    3, 0, 0, 19,                 /* TPKT: version 3, length 19 */
    14, 0xE0, 0, 0, 0, 0, 0,     /* X.224 CR: length indicator, code, dst-ref, src-ref, class */
    1, 0, 8, 0, 1, 0, 0, 0       /* RDP_NEG_REQ, flags, length 8, PROTOCOL_SSL */
  };
  unsigned char reply[64];
  if (send(fd, request, sizeof request, MSG_NOSIGNAL) != sizeof request || read_full(fd, reply, 4) != 0) return 0;
  int length = reply[2] << 8 | reply[3];
  if (reply[0] != 3 || length < 19 || length > (int) sizeof reply || read_full(fd, reply + 4, length - 4) != 0) return 0;
  /* Connection Confirm (0xD0), then RDP_NEG_RSP (2) whose selectedProtocol is 1 (TLS). */
  return (reply[5] & 0xF0) == 0xD0 && reply[11] == 2 && reply[15] == 1 && !reply[16] && !reply[17] && !reply[18];
}

static void send_frame(JNIEnv *env, jobject bridge, jmethodID on_frame, struct session *s, jint *pixels, int width, int height) {
  pthread_mutex_lock(&s->lock);
  int x = s->x, y = s->y;
  s->dirty = 0;
  pthread_mutex_unlock(&s->lock);
  for (int i = 0; i < width * height; i++) pixels[i] = (jint) 0xFF20405A;
  for (int row = y - 8; row <= y + 8; row++)
    for (int column = x - 8; column <= x + 8; column++)
      if (row >= 0 && row < height && column >= 0 && column < width) pixels[row * width + column] = (jint) 0xFFFFD040;
  jintArray array = (*env)->NewIntArray(env, width * height);
  if (!array) return;
  (*env)->SetIntArrayRegion(env, array, 0, width * height, pixels);
  (*env)->CallVoidMethod(env, bridge, on_frame, width, height, array);
  (*env)->DeleteLocalRef(env, array);
}

static int session_loop(JNIEnv *env, jobject bridge, struct session *s, SSL *ssl, int fd, int width, int height) {
  jclass type = (*env)->GetObjectClass(env, bridge);
  jmethodID on_certificate = (*env)->GetMethodID(env, type, "onCertificate", "([B)Z");
  jmethodID on_connected = (*env)->GetMethodID(env, type, "onConnected", "()V");
  jmethodID on_frame = (*env)->GetMethodID(env, type, "onFrame", "(II[I)V");
  X509 *peer = SSL_get1_peer_certificate(ssl);
  unsigned char *der = NULL;
  int size = peer ? i2d_X509(peer, &der) : -1;
  X509_free(peer);
  if (size <= 0) return NO_TLS;
  jbyteArray certificate = (*env)->NewByteArray(env, size);
  if (certificate) (*env)->SetByteArrayRegion(env, certificate, 0, size, (jbyte *) der);
  OPENSSL_free(der);
  jboolean accepted = certificate && (*env)->CallBooleanMethod(env, bridge, on_certificate, certificate);
  if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); accepted = JNI_FALSE; }
  if (bad(s)) return DONE;
  if (!accepted) return CERTIFICATE_REFUSED;
  (*env)->CallVoidMethod(env, bridge, on_connected);
  jint *pixels = malloc(sizeof(jint) * (size_t) width * (size_t) height);
  if (!pixels) return PEER_CLOSED;
  int result = DONE, first = 1;
  while (!bad(s) && !(*env)->ExceptionCheck(env)) {
    if (first || changed(s)) send_frame(env, bridge, on_frame, s, pixels, width, height);
    first = 0;
    /* A short wait, so that cancel and input are noticed; what the peer sends is read and dropped. */
    struct pollfd wait = {fd, POLLIN, 0};
    if (SSL_pending(ssl) == 0 && poll(&wait, 1, 50) <= 0) continue;
    unsigned char sink[4096];
    int got = SSL_read(ssl, sink, sizeof sink);
    if (got <= 0 && SSL_get_error(ssl, got) != SSL_ERROR_WANT_READ) { result = PEER_CLOSED; break; }
  }
  free(pixels);
  return result;
}

JNIEXPORT jlong JNICALL Java_app_tellalix_RdpBridge_create(JNIEnv *env, jobject self) {
  struct session *s = calloc(1, sizeof *s);
  if (s) pthread_mutex_init(&s->lock, NULL);
  return (jlong) (intptr_t) s;
}

JNIEXPORT jint JNICALL Java_app_tellalix_RdpBridge_execute(JNIEnv *env, jobject self, jlong handle, jint port,
    jstring target, jstring user, jstring domain, jcharArray password, jint width, jint height) {
  struct session *s = (struct session *) (intptr_t) handle;
  const char *host = (*env)->GetStringUTFChars(env, target, NULL);
  int fd = host ? dial(host, port) : -1;
  if (host) (*env)->ReleaseStringUTFChars(env, target, host);
  if (fd < 0) return bad(s) ? DONE : NO_CONNECTION;
  /* A peer that stops answering during the handshake cannot hold the worker for ever. */
  struct timeval patience = {10, 0};
  setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &patience, sizeof patience);
  int result = NO_TLS;
  SSL_CTX *context = SSL_CTX_new(TLS_client_method());
  /* Without auto-retry a TLS record that carries no data (a session ticket) does not block SSL_read. */
  if (context) SSL_CTX_clear_mode(context, SSL_MODE_AUTO_RETRY);
  SSL *ssl = context ? SSL_new(context) : NULL;
  if (ssl && negotiate(fd)) {
    SSL_set_verify(ssl, SSL_VERIFY_NONE, NULL);
    SSL_set_fd(ssl, fd);
    if (SSL_connect(ssl) == 1) result = session_loop(env, self, s, ssl, fd, width, height);
    if (result == DONE) SSL_shutdown(ssl);
  }
  SSL_free(ssl);
  SSL_CTX_free(context);
  close(fd);
  return bad(s) ? DONE : result;
}

JNIEXPORT void JNICALL Java_app_tellalix_RdpBridge_input(JNIEnv *env, jobject self, jlong handle, jint kind, jint p1, jint p2, jint p3) {
  struct session *s = (struct session *) (intptr_t) handle;
  pthread_mutex_lock(&s->lock);
  if (kind == 0) { s->x = p2; s->y = p3; }
  s->dirty = 1;
  pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNICALL Java_app_tellalix_RdpBridge_cancelNative(JNIEnv *env, jobject self, jlong handle) {
  struct session *s = (struct session *) (intptr_t) handle;
  pthread_mutex_lock(&s->lock);
  s->cancelled = 1;
  pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNICALL Java_app_tellalix_RdpBridge_destroy(JNIEnv *env, jobject self, jlong handle) {
  struct session *s = (struct session *) (intptr_t) handle;
  if (!s) return;
  pthread_mutex_destroy(&s->lock);
  free(s);
}
