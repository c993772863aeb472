/*
 * Builds, for one URL prefix, a TLS context whose only trust anchor is the given certificate. The
 * text is parsed as X.509 and stored under alias "ca" in an empty in-memory key store. A
 * default-algorithm trust manager over that store then backs an SSLContext. The getters hand out
 * what the constructor built. If any step throws, the exception is dropped and the trust manager
 * or the context stays null, so callers must allow for null.
 */
package tls;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A server URL prefix with the certificate it is pinned to, and the TLS context that trusts it.
 */
public class CertEntry {
    private final String url;
    private X509TrustManager trustManager;
    private SSLContext sslContext;

    public CertEntry(String url, String certData) {
        this.url = url;
        try {
            CertificateFactory localCertificateFactory = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream localInputStream = new ByteArrayInputStream(certData.getBytes());
            Certificate localCertificate = localCertificateFactory.generateCertificate(localInputStream);
            localInputStream.close();
            KeyStore localKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates the empty store; setCertificateEntry throws on a store
            // that was never loaded.
            localKeyStore.load(null, null);
            localKeyStore.setCertificateEntry("ca", localCertificate);
            TrustManagerFactory localTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            localTrustManagerFactory.init(localKeyStore);
            for (TrustManager tm : localTrustManagerFactory.getTrustManagers()) {
                if ((tm instanceof X509TrustManager)) {
                    trustManager = (X509TrustManager) tm;
                    break;
                }
            }
            sslContext = SSLContext.getInstance("TLS");
            // Null key managers and a null random source make the providers' defaults apply.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
        } catch (Exception exception) {
        }
    }

    public String getUrl() {
        return url;
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }
}
