/*
 * Wraps a Jersey 1 client that calls one REST API under a fixed base URL, logging in once and then
 * sending the stored token and a client id header with each request. The login method posts JSON
 * credentials and keeps the token from the response's Authorization header. Each get, put, post
 * and delete builds its request from the shared base resource and then runs the same response
 * steps: log the status, return null on 204, turn error bodies into exceptions, check the content
 * type through checkErrors, decode the entity and close the response. When a response shows the
 * token has expired, the constructor's PropertyChangeListener is told through the "tokenExpired"
 * property.
 */
package it.ralnelio.cmweb.api.client;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.LoggingFilter;
import com.sun.jersey.client.urlconnection.HTTPSProperties;
import com.sun.jersey.multipart.MultiPart;

import it.ralnelio.cmweb.api.client.error.ApiError;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

/**
 * Holds the login token and expiry flag as mutable state shared by every request method, while the
 * client, base resource, client id and listener support are fixed at construction.
 */
public final class RestClient {

    private static final Logger logger = LoggerFactory.getLogger(RestClient.class);

    /**
     * Name of the header that carries the token both ways: login reads it from the response, and
     * the other calls send it back unchanged.
     */
    private static final String HEADER_AUTH_TOKEN = "Authorization";
    private static final String HEADER_X_FROM = "CM-From";
    private static final String LOGIN_PATH = "login";
    /**
     * Both timeouts are in milliseconds, so 10000 gives ten seconds to connect and, separately,
     * ten seconds to wait for data once connected.
     */
    private static final int CONN_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 10000;

    /**
     * Created once in the constructor and released only by close; every request goes through this
     * instance.
     */
    private final Client client;
    /**
     * Root resource for all calls; each method appends its resource path to it, so "items/5"
     * becomes baseUrl + "/items/5".
     */
    private final WebResource baseResource;
    /**
     * Null until login or setToken; while null or empty, no Authorization header is sent.
     */
    private String token;
    /**
     * Last expiry state reported to listeners; the comparison in setTokenExpired decides whether a
     * change event fires.
     */
    private boolean tokenExpired;
    private final String clientId;
    private final PropertyChangeSupport support;

    /**
     * A null or empty base URL throws at once; the listener is optional and, when given, receives
     * the token expiry events.
     */
    public RestClient(String baseUrl, String clientId, PropertyChangeListener listener) {
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new IllegalArgumentException("Base URL cannot be empty!");
        }
        ClientConfig config = new DefaultClientConfig();
        // The Jackson provider and the resolver are registered so that entities are written and
        // read as JSON through the configured mapper.
        config.getClasses().add(JacksonJsonProvider.class);
        config.getClasses().add(RestObjectMapperResolver.class);
        config.getProperties().put(ClientConfig.PROPERTY_CONNECT_TIMEOUT, CONN_TIMEOUT_MS);
        config.getProperties().put(ClientConfig.PROPERTY_READ_TIMEOUT, READ_TIMEOUT_MS);
        // The match is case-sensitive, so only URLs beginning with lowercase "https" get the
        // explicit TLS setup.
        if (baseUrl.startsWith("https")) {
            HTTPSProperties httpsProperties = null;
            try {
                SSLContext ctx = SSLContext.getInstance("TLS");

                // Passing null key managers and trust managers makes the context use the JVM's
                // default ones.
                ctx.init(null, null, new SecureRandom());
                // Pairs the TLS context with the JVM's default hostname verifier.
                httpsProperties = new HTTPSProperties(HttpsURLConnection.getDefaultHostnameVerifier(), ctx);
            } catch (KeyManagementException | NoSuchAlgorithmException ex) {
                // If the TLS context cannot be built, the error is only logged and the client is
                // created without the explicit HTTPS properties.
                logger.error(null, ex);
            }
            if (httpsProperties != null) {
                config.getProperties().put(HTTPSProperties.PROPERTY_HTTPS_PROPERTIES, httpsProperties);
            }
        }
        client = Client.create(config);
        // The log level is checked only once, here, so enabling trace later does not add request
        // and response logging to this client.
        if (logger.isTraceEnabled()) {
            client.addFilter(new LoggingFilter());
        }
        // All later paths are resolved against this resource; it is built after the client so that
        // it carries the client's configuration.
        baseResource = client.resource(baseUrl);
        tokenExpired = false;
        this.clientId = clientId;
        // The bean passed as the event source is this client, so listeners get this instance from
        // each event's source.
        support = new PropertyChangeSupport(this);
        if (listener != null) {
            support.addPropertyChangeListener(listener);
        }
    }

    /**
     * Destroys the underlying Jersey client; call it once, when no further requests will be made.
     */
    public void close() {
        client.destroy();
    }

    public String getToken() {
        return token;
    }

    /**
     * Lets a caller install a token obtained elsewhere without calling login; null or empty turns
     * off the Authorization header.
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * PropertyChangeSupport fires only when the old and new values differ. For example, false to
     * true notifies once, while a second true to true call notifies nothing. The field is updated
     * after the event.
     */
    public void setTokenExpired(boolean tokenExpired) {
        support.firePropertyChange("tokenExpired", this.tokenExpired, tokenExpired);
        this.tokenExpired = tokenExpired;
    }

    /**
     * Sends the credentials as JSON and stores the returned token. A locked account raises
     * LockedException; every other failure raises RestClientException.
     */
    public void login(String username, String password) throws RestClientException, LockedException {
        WebResource.Builder builder = baseResource.path(LOGIN_PATH).getRequestBuilder();
        // quoteAsString escapes JSON-special characters, so a password a"b is sent as a\"b and
        // cannot break the hand-built JSON; String.valueOf turns a null argument into the text
        // "null".
        JsonStringEncoder encoder = JsonStringEncoder.getInstance();
        String credentials = "{\"username\":\"" + new String(encoder.quoteAsString(String.valueOf(username)))
                + "\",\"password\":\"" + new String(encoder.quoteAsString(String.valueOf(password))) + "\"}";

        ClientResponse response;
        try {
            // Unlike the other calls, the client id header is added here without checking that it
            // is non-empty, and no Authorization header is sent.
            response = builder.header(HEADER_X_FROM, clientId)
                    .accept(MediaType.APPLICATION_JSON_TYPE)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .post(ClientResponse.class, credentials);
        } catch (ClientHandlerException ex) {
            // Transport failures such as a refused connection or a timeout surface as
            // RestClientException carrying only the original message.
            throw new RestClientException(ex.getMessage());
        }

        try {
            // Status info is logged only when present, since it is read before any status check.
            if (response.getStatusInfo() != null) {
                Response.StatusType statusInfo = response.getStatusInfo();
                logger.debug("POST Status: {} - {}", statusInfo.getStatusCode(), statusInfo.getReasonPhrase());
            }
            // Only 200 counts as a successful login; any other status, including 201 or 204, takes
            // the error path.
            if (response.getStatus() != HttpStatus.OK.value()) {
                // Runs first so that a 401 with no content type, or a plain-text error body,
                // raises its specific exception and, with the flag set to true, marks the token
                // expired.
                checkErrors(response, MediaType.APPLICATION_JSON_TYPE, true);
                ApiError apiError = null;
                try {
                    // If the body can't be read as ApiError, the failure is logged and the login
                    // fails below with the bare status code, as it does when apiError is null.
                    apiError = response.getEntity(ApiError.class);
                } catch (ClientHandlerException ex) {
                    logger.error(response.toString());
                }
                if (apiError != null) {
                    logger.info(apiError.toString());
                    // The account-locked case is recognised only by the word "locked" inside the
                    // debug message; any other ApiError becomes a RestClientException holding its
                    // text.
                    if (apiError.getDebugMessage().contains("locked")) {
                        throw new LockedException();
                    } else {
                        throw new RestClientException(apiError.toString());
                    }
                }
                // Reached when no ApiError could be read; the message is just the numeric status,
                // for example "500".
                throw new RestClientException(response.getStatus() + "");
            }
            // Only the first value of the header is kept, and it is stored as received, with no
            // prefix added or removed.
            token = response.getHeaders().getFirst(HEADER_AUTH_TOKEN);
            if (token != null) {
                logger.debug("Authorization token received");
                // Clears the expiry flag after a successful login; listeners hear of it only if
                // the flag was true before.
                setTokenExpired(false);
            } else {
                // A 200 response without the header still fails, and the token field is left null
                // in that case.
                throw new RestClientException("Authorization token missing");
            }
        } finally {
            // Closing in finally releases the connection whether the method returns or throws.
            response.close();
        }
    }

    /**
     * Parsing the media type first means a malformed type string throws IllegalArgumentException
     * before any request is sent. The same string becomes the Accept header and is used later to
     * check the response type.
     */
    public <R> R get(String resourcePath, String mediaTypeString, Class<R> responseType) throws RestClientException, LockedException {
        MediaType mediaType = MediaType.valueOf(mediaTypeString);
        WebResource.Builder builder = baseResource.path(resourcePath).getRequestBuilder();
        // Token and client id headers are added only when non-empty, so a caller that never logged
        // in sends an anonymous request.
        if (token != null && !token.isEmpty()) {
            builder = builder.header(HEADER_AUTH_TOKEN, token);
        }
        if (clientId != null && !clientId.isEmpty()) {
            builder = builder.header(HEADER_X_FROM, clientId);
        }

        ClientResponse response;
        try {
            response = builder.accept(mediaTypeString)
                    .get(ClientResponse.class);
        } catch (ClientHandlerException ex) {
            throw new RestClientException(ex.getMessage());
        }

        try {
            if (response.getStatusInfo() != null) {
                Response.StatusType statusInfo = response.getStatusInfo();
                logger.debug("GET Status: {} - {}", statusInfo.getStatusCode(), statusInfo.getReasonPhrase());
            }
            if (response.getStatus() != HttpStatus.OK.value()) {
                // A 204 response returns null without reading the body or running the error
                // checks.
                if (response.getStatus() == HttpStatus.NO_CONTENT.value()) {
                    return null;
                }
                // Error bodies are always checked against JSON, whatever media type the caller
                // asked for, because ApiError is decoded as JSON below.
                checkErrors(response, MediaType.APPLICATION_JSON_TYPE, true);
                ApiError apiError = null;
                try {
                    // If no ApiError can be read, the call fails below with the bare status code.
                    apiError = response.getEntity(ApiError.class);
                } catch (ClientHandlerException ex) {
                    logger.error(response.toString());
                }
                if (apiError != null) {
                    logger.info(apiError.toString());
                    if (apiError.getDebugMessage().contains("locked")) {
                        throw new LockedException();
                    } else {
                        throw new RestClientException(apiError.toString());
                    }
                }
                throw new RestClientException(response.getStatus() + "");
            }
            // On success, the response's primary type must match the requested one. For example,
            // asking for "application/json" and getting "text/html" compares "application" with
            // "text" and throws "200 - OK".
            checkErrors(response, mediaType, false);
            // A response with no content type yields null; otherwise the body is decoded into the
            // requested class.
            return response.getType() != null ? response.getEntity(responseType) : null;
        } finally {
            response.close();
        }
    }

    /**
     * Same flow as the Class-based get, but decodes parameterised results such as lists through a
     * GenericType.
     */
    public <R> R get(String resourcePath, String mediaTypeString, GenericType<R> responseType) throws RestClientException, LockedException {
        MediaType mediaType = MediaType.valueOf(mediaTypeString);
        WebResource.Builder builder = baseResource.path(resourcePath).getRequestBuilder();
        if (token != null && !token.isEmpty()) {
            builder = builder.header(HEADER_AUTH_TOKEN, token);
        }
        if (clientId != null && !clientId.isEmpty()) {
            builder = builder.header(HEADER_X_FROM, clientId);
        }

        ClientResponse response;
        try {
            response = builder.accept(mediaTypeString)
                    .get(ClientResponse.class);
        } catch (ClientHandlerException ex) {
            throw new RestClientException(ex.getMessage());
        }

        try {
            if (response.getStatusInfo() != null) {
                Response.StatusType statusInfo = response.getStatusInfo();
                logger.debug("GET Status: {} - {}", statusInfo.getStatusCode(), statusInfo.getReasonPhrase());
            }
            if (response.getStatus() != HttpStatus.OK.value()) {
                if (response.getStatus() == HttpStatus.NO_CONTENT.value()) {
                    return null;
                }
                checkErrors(response, MediaType.APPLICATION_JSON_TYPE, true);
                ApiError apiError = null;
                try {
                    apiError = response.getEntity(ApiError.class);
                } catch (ClientHandlerException ex) {
                    logger.error(response.toString());
                }
                if (apiError != null) {
                    logger.info(apiError.toString());
                    if (apiError.getDebugMessage().contains("locked")) {
                        throw new LockedException();
                    } else {
                        throw new RestClientException(apiError.toString());
                    }
                }
                throw new RestClientException(response.getStatus() + "");
            }
            checkErrors(response, mediaType, false);
            return response.getType() != null ? response.getEntity(responseType) : null;
        } finally {
            response.close();
        }
    }

    /**
     * Sends requestEntity with the given media type as both Content-Type and Accept; both 200 and
     * 201 count as success, and 204 returns null.
     */
    public <T, R> R put(String resourcePath, String mediaTypeString, Class<R> responseType,
            Map<String, String> queryParams, T requestEntity)
            throws RestClientException, LockedException {

        MediaType mediaType = MediaType.valueOf(mediaTypeString);
        WebResource resource = baseResource.path(resourcePath);
        // Query parameters are added in the map's iteration order, and a null map adds none; each
        // queryParam call returns a new resource, hence the reassignment.
        if (queryParams != null) {
            for (String key : queryParams.keySet()) {
                resource = resource.queryParam(key, queryParams.get(key));
            }
        }

        WebResource.Builder builder = resource.getRequestBuilder();
        if (token != null && !token.isEmpty()) {
            builder = builder.header(HEADER_AUTH_TOKEN, token);
        }
        if (clientId != null && !clientId.isEmpty()) {
            builder = builder.header(HEADER_X_FROM, clientId);
        }

        ClientResponse response;
        try {
            response = builder.accept(mediaTypeString)
                    .type(mediaTypeString)
                    .put(ClientResponse.class, requestEntity);
        } catch (ClientHandlerException ex) {
            throw new RestClientException(ex.getMessage());
        }

        try {
            if (response.getStatusInfo() != null) {
                Response.StatusType statusInfo = response.getStatusInfo();
                logger.debug("PUT Status: {} - {}", statusInfo.getStatusCode(), statusInfo.getReasonPhrase());
            }
            // A 201 Created response is treated like 200, so its body is decoded and returned too.
            if ((response.getStatus() != HttpStatus.OK.value())
                    && (response.getStatus() != HttpStatus.CREATED.value())) {
                if (response.getStatus() == HttpStatus.NO_CONTENT.value()) {
                    return null;
                }
                checkErrors(response, MediaType.APPLICATION_JSON_TYPE, true);
                ApiError apiError = null;
                try {
                    apiError = response.getEntity(ApiError.class);
                } catch (ClientHandlerException ex) {
                    logger.error(response.toString());
                }
                if (apiError != null) {
                    logger.info(apiError.toString());
                    if (apiError.getDebugMessage().contains("locked")) {
                        throw new LockedException();
                    } else {
                        throw new RestClientException(apiError.toString());
                    }
                }
                throw new RestClientException(response.getStatus() + "");
            }
            // The media-type check runs only for 200 and 201; for example, a 201 reply with no
            // content type passes the check and the method returns null.
            checkErrors(response, mediaType, false);
            return response.getType() != null ? response.getEntity(responseType) : null;
        } finally {
            response.close();
        }
    }

    /**
     * GenericType form of put, for responses whose Java type is parameterised.
     */
    public <T, R> R put(String resourcePath, String mediaTypeString, GenericType<R> responseType,
            Map<String, String> queryParams, T requestEntity)
            throws RestClientException, LockedException {

        MediaType mediaType = MediaType.valueOf(mediaTypeString);
        WebResource resource = baseResource.path(resourcePath);
        if (queryParams != null) {
            for (String key : queryParams.keySet()) {
                resource = resource.queryParam(key, queryParams.get(key));
            }
        }

        WebResource.Builder builder = resource.getRequestBuilder();
        if (token != null && !token.isEmpty()) {
            builder = builder.header(HEADER_AUTH_TOKEN, token);
        }
        if (clientId != null && !clientId.isEmpty()) {
            builder = builder.header(HEADER_X_FROM, clientId);
        }

        ClientResponse response;
        try {
            response = builder.accept(mediaTypeString)
                    .type(mediaTypeString)
                    .put(ClientResponse.class, requestEntity);
        } catch (ClientHandlerException ex) {
            throw new RestClientException(ex.getMessage());
        }

        try {
            if (response.getStatusInfo() != null) {
                Response.StatusType statusInfo = response.getStatusInfo();
                logger.debug("PUT Status: {} - {}", statusInfo.getStatusCode(), statusInfo.getReasonPhrase());
            }
            if ((response.getStatus() != HttpStatus.OK.value())
                    && (response.getStatus() != HttpStatus.CREATED.value())) {
                if (response.getStatus() == HttpStatus.NO_CONTENT.value()) {
                    return null;
                }
                checkErrors(response, MediaType.APPLICATION_JSON_TYPE, true);
                ApiError apiError = null;
                try {
                    apiError = response.getEntity(ApiError.class);
                } catch (ClientHandlerException ex) {
                    logger.error(response.toString());
                }
                if (apiError != null) {
                    logger.info(apiError.toString());
                    if (apiError.getDebugMessage().contains("locked")) {
                        throw new LockedException();
                    } else {
                        throw new RestClientException(apiError.toString());
                    }
                }
                throw new RestClientException(response.getStatus() + "");
            }
            checkErrors(response, mediaType, false);
            return response.getType() != null ? response.getEntity(responseType) : null;
        } finally {
            response.close();
        }
    }

    /**
     * Like put but issues a POST and also copies any extra headers, whose values may be any object
     * the client can write as a header.
     */
    public <T, R> R post(String resourcePath, String mediaTypeString, Class<R> responseType,
            Map<String, Object> headers, Map<String, String> queryParams,
            T requestEntity)
            throws RestClientException, LockedException {

        MediaType mediaType = MediaType.valueOf(mediaTypeString);
        WebResource resource = baseResource.path(resourcePath);
        if (queryParams != null) {
            for (String key : queryParams.keySet()) {
                resource = resource.queryParam(key, queryParams.get(key));
            }
        }

        WebResource.Builder builder = resource.getRequestBuilder();
        if (token != null && !token.isEmpty()) {
            builder = builder.header(HEADER_AUTH_TOKEN, token);
        }
        if (clientId != null && !clientId.isEmpty()) {
            builder = builder.header(HEADER_X_FROM, clientId);
        }
        // Extra headers are added after the token and client id headers, and a null map adds none.
        if (headers != null) {
            for (String key : headers.keySet()) {
                builder = builder.header(key, headers.get(key));
            }
        }
        ClientResponse response;
        try {
            response = builder.accept(mediaTypeString)
                    .type(mediaTypeString)
                    .post(ClientResponse.class, requestEntity);
        } catch (ClientHandlerException ex) {
            throw new RestClientException(ex.getMessage());
        }

        try {
            if (response.getStatusInfo() != null) {
                Response.StatusType statusInfo = response.getStatusInfo();
                logger.debug("POST Status: {} - {}", statusInfo.getStatusCode(), statusInfo.getReasonPhrase());
            }
            // As with put, both 200 and 201 are success here, unlike login and the multipart post.
            if ((response.getStatus() != HttpStatus.OK.value())
                    && (response.getStatus() != HttpStatus.CREATED.value())) {
                if (response.getStatus() == HttpStatus.NO_CONTENT.value()) {
                    return null;
                }
                checkErrors(response, MediaType.APPLICATION_JSON_TYPE, true);
                ApiError apiError = null;
                try {
                    apiError = response.getEntity(ApiError.class);
                } catch (ClientHandlerException ex) {
                    logger.error(response.toString());
                }
                if (apiError != null) {
                    logger.info(apiError.toString());
                    if (apiError.getDebugMessage().contains("locked")) {
                        throw new LockedException();
                    } else {
                        throw new RestClientException(apiError.toString());
                    }
                }
                throw new RestClientException(response.getStatus() + "");
            }
            checkErrors(response, mediaType, false);
            return response.getType() != null ? response.getEntity(responseType) : null;
        } finally {
            response.close();
        }
    }

    /**
     * GenericType form of the JSON-style post, with the same headers, query parameters and status
     * rules.
     */
    public <T, R> R post(String resourcePath, String mediaTypeString, GenericType<R> responseType,
            Map<String, Object> headers, Map<String, String> queryParams,
            T requestEntity)
            throws RestClientException, LockedException {

        MediaType mediaType = MediaType.valueOf(mediaTypeString);
        WebResource resource = baseResource.path(resourcePath);
        if (queryParams != null) {
            for (String key : queryParams.keySet()) {
                resource = resource.queryParam(key, queryParams.get(key));
            }
        }

        WebResource.Builder builder = resource.getRequestBuilder();
        if (token != null && !token.isEmpty()) {
            builder = builder.header(HEADER_AUTH_TOKEN, token);
        }
        if (clientId != null && !clientId.isEmpty()) {
            builder = builder.header(HEADER_X_FROM, clientId);
        }
        if (headers != null) {
            for (String key : headers.keySet()) {
                builder = builder.header(key, headers.get(key));
            }
        }
        ClientResponse response;
        try {
            response = builder.accept(mediaTypeString)
                    .type(mediaTypeString)
                    .post(ClientResponse.class, requestEntity);
        } catch (ClientHandlerException ex) {
            throw new RestClientException(ex.getMessage());
        }

        try {
            if (response.getStatusInfo() != null) {
                Response.StatusType statusInfo = response.getStatusInfo();
                logger.debug("POST Status: {} - {}", statusInfo.getStatusCode(), statusInfo.getReasonPhrase());
            }
            if ((response.getStatus() != HttpStatus.OK.value())
                    && (response.getStatus() != HttpStatus.CREATED.value())) {
                if (response.getStatus() == HttpStatus.NO_CONTENT.value()) {
                    return null;
                }
                checkErrors(response, MediaType.APPLICATION_JSON_TYPE, true);
                ApiError apiError = null;
                try {
                    apiError = response.getEntity(ApiError.class);
                } catch (ClientHandlerException ex) {
                    logger.error(response.toString());
                }
                if (apiError != null) {
                    logger.info(apiError.toString());
                    if (apiError.getDebugMessage().contains("locked")) {
                        throw new LockedException();
                    } else {
                        throw new RestClientException(apiError.toString());
                    }
                }
                throw new RestClientException(response.getStatus() + "");
            }
            checkErrors(response, mediaType, false);
            return response.getType() != null ? response.getEntity(responseType) : null;
        } finally {
            response.close();
        }
    }

    /**
     * Sends a multipart body whose Content-Type is requestMediaTypeString and checks the reply
     * against resultMediaTypeString. This form takes no query parameters.
     */
    public <R> R post(String resourcePath, String requestMediaTypeString, String resultMediaTypeString,
            Class<R> responseType,
            Map<String, Object> headers,
            MultiPart requestEntity)
            throws RestClientException, LockedException {

        // The check later in this method uses the result media type, not the request type, since
        // the request is usually multipart while the reply is not.
        MediaType mediaType = MediaType.valueOf(resultMediaTypeString);
        WebResource.Builder builder = baseResource.path(resourcePath).getRequestBuilder();
        if (token != null && !token.isEmpty()) {
            builder = builder.header(HEADER_AUTH_TOKEN, token);
        }
        if (clientId != null && !clientId.isEmpty()) {
            builder = builder.header(HEADER_X_FROM, clientId);
        }
        if (headers != null) {
            for (String key : headers.keySet()) {
                builder = builder.header(key, headers.get(key));
            }
        }
        ClientResponse response;
        try {
            response = builder.accept(resultMediaTypeString)
                    .type(requestMediaTypeString)
                    .post(ClientResponse.class, requestEntity);
        } catch (ClientHandlerException ex) {
            throw new RestClientException(ex.getMessage());
        }

        try {
            if (response.getStatusInfo() != null) {
                Response.StatusType statusInfo = response.getStatusInfo();
                logger.debug("POST Status: {} - {}", statusInfo.getStatusCode(), statusInfo.getReasonPhrase());
            }
            // Only 200 is success here, so a 201 from a multipart upload goes through the error
            // path.
            if (response.getStatus() != HttpStatus.OK.value()) {
                if (response.getStatus() == HttpStatus.NO_CONTENT.value()) {
                    return null;
                }
                checkErrors(response, MediaType.APPLICATION_JSON_TYPE, true);
                ApiError apiError = null;
                try {
                    apiError = response.getEntity(ApiError.class);
                } catch (ClientHandlerException ex) {
                    logger.error(response.toString());
                }
                if (apiError != null) {
                    logger.info(apiError.toString());
                    if (apiError.getDebugMessage().contains("locked")) {
                        throw new LockedException();
                    } else {
                        throw new RestClientException(apiError.toString());
                    }
                }
                throw new RestClientException(response.getStatus() + "");
            }
            checkErrors(response, mediaType, false);
            return response.getType() != null ? response.getEntity(responseType) : null;
        } finally {
            response.close();
        }
    }

    /**
     * Sends a DELETE with no body; passing Void.class as the response type skips reading any
     * entity.
     */
    public <R> R delete(String resourcePath, String mediaTypeString, Class<R> responseType,
            Map<String, String> queryParams)
            throws RestClientException, LockedException {

        MediaType mediaType = MediaType.valueOf(mediaTypeString);
        WebResource resource = baseResource.path(resourcePath);
        if (queryParams != null) {
            for (String key : queryParams.keySet()) {
                resource = resource.queryParam(key, queryParams.get(key));
            }
        }
        WebResource.Builder builder = resource.getRequestBuilder();
        if (token != null && !token.isEmpty()) {
            builder = builder.header(HEADER_AUTH_TOKEN, token);
        }
        if (clientId != null && !clientId.isEmpty()) {
            builder = builder.header(HEADER_X_FROM, clientId);
        }

        ClientResponse response;
        try {
            response = builder.accept(mediaTypeString)
                    .delete(ClientResponse.class);
        } catch (ClientHandlerException ex) {
            throw new RestClientException(ex.getMessage());
        }

        try {
            if (response.getStatusInfo() != null) {
                Response.StatusType statusInfo = response.getStatusInfo();
                logger.debug("DELETE Status: {} - {}", statusInfo.getStatusCode(), statusInfo.getReasonPhrase());
            }
            // 204 returns null before any check, which is the usual empty reply to a delete.
            if (response.getStatus() != HttpStatus.OK.value()) {
                if (response.getStatus() == HttpStatus.NO_CONTENT.value()) {
                    return null;
                }
                checkErrors(response, MediaType.APPLICATION_JSON_TYPE, true);
                ApiError apiError = null;
                try {
                    apiError = response.getEntity(ApiError.class);
                } catch (ClientHandlerException ex) {
                    logger.error(response.toString());
                }
                if (apiError != null) {
                    logger.info(apiError.toString());
                    if (apiError.getDebugMessage().contains("locked")) {
                        throw new LockedException();
                    } else {
                        throw new RestClientException(apiError.toString());
                    }
                }
                throw new RestClientException(response.getStatus() + "");
            }
            checkErrors(response, mediaType, false);
            // Unlike the other methods, the entity is read even when the response has no content
            // type, unless Void.class was given.
            return Objects.equals(responseType, Void.class) ? null : response.getEntity(responseType);
        } finally {
            response.close();
        }
    }

    /**
     * Turns responses of the wrong kind into exceptions. A response with no content type passes
     * unless it is a 401, which means an expired token. A response whose primary type differs from
     * the expected one always throws; plain-text bodies are scanned for known messages first. Only
     * the primary type is compared, so application/xml passes a check against application/json.
     * When notifyListeners is true, expiry also updates the flag and notifies listeners.
     */
    private void checkErrors(ClientResponse response, MediaType expectedType, boolean notifyListeners) throws RestClientException {
        // A missing content type is the sign of an empty body, so only the status code can be
        // judged.
        if (response.getType() == null) {
            logger.debug("No response type!");
            // A bare 401 is read as an expired token; with notifyListeners false, the exception
            // still propagates but listeners are not told.
            if (response.getStatus() == HttpStatus.UNAUTHORIZED.value()) {
                if (notifyListeners) {
                    setTokenExpired(true);
                    tokenExpired = true;
                }
                throw new RestClientException("Token expired");
            } else {
                // Any other status with no content type passes, leaving the caller to decide from
                // the status alone.
                return;
            }
        }
        MediaType responseType = response.getType();
        // Compares only the part before the slash, so "application/json" against
        // "application/problem+json" matches and passes.
        if (!responseType.getType().equals(expectedType.getType())) {
            if (responseType.getType().equals(MediaType.TEXT_PLAIN_TYPE.getType())) {
                // Reads the whole body as text to look for known messages from the server's
                // security layer.
                String text = response.getEntity(String.class);
                if ((text != null) && !text.isEmpty()) {
                    // The markers are checked in order, login first, then credentials, then
                    // expiry; a body containing several of them raises only the first match.
                    if (text.contains("login-check")) {
                        throw new RestClientException("Login required");
                    } else if (text.contains("Bad credentials")) {
                        throw new RestClientException("Bad credentials");
                    } else if (text.contains("ExpiredJwtException")) {
                        // Only the expiry marker updates the flag and notifies listeners;
                        // login-required and bad-credentials messages do not.
                        if (notifyListeners) {
                            setTokenExpired(true);
                            tokenExpired = true;
                        }
                        throw new RestClientException("Token expired");
                    }
                }
                // Plain text without a known marker fails with status and reason, for example "401
                // - Unauthorized".
                if (response.getStatusInfo() != null) {
                    Response.StatusType statusInfo = response.getStatusInfo();
                    throw new RestClientException(String.format("%d - %s", statusInfo.getStatusCode(), statusInfo.getReasonPhrase()));
                }
                throw new RestClientException(response.getStatus() + "");
            }
            // Non-text bodies of the wrong primary type, such as an HTML error page where JSON was
            // expected, fail with status and reason.
            if (response.getStatusInfo() != null) {
                Response.StatusType statusInfo = response.getStatusInfo();
                throw new RestClientException(String.format("%d - %s", statusInfo.getStatusCode(), statusInfo.getReasonPhrase()));
            }
            throw new RestClientException(response.getStatus() + "");
        }
    }
}
