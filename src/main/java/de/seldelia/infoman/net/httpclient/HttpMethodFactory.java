/*
 * Builds Apache Commons HttpClient GET and POST method objects as headerless subclass instances,
 * with or without a target address.
 */
package de.seldelia.infoman.net.httpclient;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public final class HttpMethodFactory {

    /**
     * Every member is static, so no instance is needed.
     */
    protected HttpMethodFactory() { }

    /**
        * Creates a new GET method that sends no default User-Agent header
        */
        public static GetMethod createHttpGet() {
            return new GetMethodHeaderless();

        }

        /**
         * The uri is passed unchanged to the headerless GET constructor.
         */
        public static GetMethod createHttpGet(String uri) {
            return new GetMethodHeaderless(uri);

        }

        public static PostMethod createHttpPost() {
            return new PostMethodHeaderless();
        }

        /**
         * POST counterpart of the GET overload, taking the target as a url string.
         */
        public static PostMethod createHttpPost(String url) {
            return new PostMethodHeaderless(url);
        }
}
