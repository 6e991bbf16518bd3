package io.github.elvevan.checkinreminder.data

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/** Every call goes only to *.office.hiworks.com over HTTPS; anything else errors before leaving the app. */
class HostAllowlistInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val url = chain.request().url
        // The leading dot means only subdomains pass. Bare office.hiworks.com is rejected.
        if (!url.isHttps || !url.host.endsWith(ALLOWED_SUFFIX)) {
            // This is an IOException so HiworksClient reports it as a network failure rather than
            // crashing.
            throw IOException("blocked host: ${url.host}")
        }
        return chain.proceed(chain.request())
    }

    private companion object {
        const val ALLOWED_SUFFIX = ".office.hiworks.com"
    }
}
