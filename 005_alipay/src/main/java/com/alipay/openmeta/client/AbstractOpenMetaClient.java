/*
 * Implements the OpenMeta REST calls on one shared Commons HttpClient, and subclasses expose them
 * through OpenMetaClient. The constructor folds the ClientOption callbacks into ClientOptions,
 * picks the logger and ServerSelector, then sets the HttpClient timeouts. Each request method gets
 * a server from getServer, builds its URL with RestfulApiPathUtils, and sends or reads JSON
 * through JsonUtils. It then maps the status: 200 is unmarshalled, and 404 becomes a not-exist
 * exception where the method defines one. In the two register calls 401 and 409 map to exceptions,
 * and any other status or an IOException becomes a RuntimeException. Each request releases its
 * connection in a finally block.
 */
package com.alipay.openmeta.client;

import com.alipay.openmeta.common.SchemaDetail;
import com.alipay.openmeta.common.SchemaSummary;
import com.alipay.openmeta.data.CompatibilityConfig;
import com.alipay.openmeta.data.CompatibilityValidateRequest;
import com.alipay.openmeta.data.CompatibilityValidateResult;
import com.alipay.openmeta.data.CompleteSchemaInfo;
import com.alipay.openmeta.data.SchemaData;
import com.alipay.openmeta.data.SchemaId;
import com.alipay.openmeta.data.SubjectAndVersion;
import com.alipay.openmeta.exception.CompatibilityException;
import com.alipay.openmeta.exception.NoAvailableServerException;
import com.alipay.openmeta.exception.SchemaNotExistException;
import com.alipay.openmeta.exception.SubjectNotExistException;
import com.alipay.openmeta.exception.UnauthorizedException;
import com.alipay.openmeta.utils.Arguments;
import com.alipay.openmeta.utils.Converter;
import com.alipay.openmeta.utils.JsonUtils;
import com.alipay.openmeta.utils.Pair;
import com.alipay.openmeta.utils.RestfulApiPathUtils;
import com.alipay.sofa.sofamq.com.shade.alibaba.fastjson.TypeReference;
import com.alipay.sofa.sofamq.org.shade.apache.commons.httpclient.HttpClient;
import com.alipay.sofa.sofamq.org.shade.apache.commons.httpclient.methods.DeleteMethod;
import com.alipay.sofa.sofamq.org.shade.apache.commons.httpclient.methods.GetMethod;
import com.alipay.sofa.sofamq.org.shade.apache.commons.httpclient.methods.PostMethod;
import com.alipay.sofa.sofamq.org.shade.apache.commons.httpclient.methods.PutMethod;
import com.alipay.sofa.sofamq.org.shade.apache.commons.httpclient.methods.StringRequestEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractOpenMetaClient implements OpenMetaClient {

    /**
     * Logger from withLogger, or a logger for this class when none was given; set once in
     * applyOptions.
     */
    protected Logger              logger;
    /**
     * Options built from the constructor's ClientOption arguments and kept for subclasses; this
     * class reads only the logger and selector from them.
     */
    protected ClientOptions       clientOptions;
    /** To get spec data server's address*/
    private ServerAddressing      serverAddressing;
    /** To select target server from server list */
    private ServerSelector        serverSelector;
    /**client while interact with spec data server */
    private HttpClient            httpClient;

    /**
     * The addressing used for every request always comes from this argument; a
     * withServerAddressing option is only stored in clientOptions and not read here. Options are
     * applied before the HttpClient is created, and a null or empty options array still yields a
     * default logger and selector.
     */
    public AbstractOpenMetaClient(ServerAddressing serverAddressing, ClientOption... options) {
        this.serverAddressing = Arguments.requireNotNull(serverAddressing, "serverAddressing");

        applyOptions(options);

        // setup http client
        httpClient = new HttpClient();
        // Socket read timeout of 5000 ms: a server that sends nothing for five seconds makes
        // executeMethod throw a SocketTimeoutException, an IOException that each request method
        // rethrows as a RuntimeException.
        httpClient.getParams().setSoTimeout(5000);
        // Waits up to 60000 ms to obtain a connection from the connection manager.
        httpClient.getParams().setConnectionManagerTimeout(60000);
        // Default charset for content that states none; the request bodies built below name UTF-8
        // themselves in StringRequestEntity.
        httpClient.getParams().setContentCharset("UTF-8");
    }

    /** Apply options to client */
    private void applyOptions(ClientOption... options) {
        this.clientOptions = configOptions(options);

        // A null logger falls back to a logger named after this class. This happens when
        // withLogger is absent or was given null.
        if (clientOptions.getLogger() == null)
            this.logger = LoggerFactory.getLogger(AbstractOpenMetaClient.class);
        else
            this.logger = clientOptions.getLogger();

        // Without a selector each client gets its own new RoundRobinServerSelector, so round-robin
        // state is not shared between clients.
        if (clientOptions.getServerSelector() == null)
            serverSelector = new RoundRobinServerSelector();
        else
            serverSelector = clientOptions.getServerSelector();
    }

    /** Configure client options */
    private ClientOptions configOptions(ClientOption... options) {
        // A fresh ClientOptions per call, so each client has its own option object.
        ClientOptions clientOptions = new ClientOptions();
        if (options != null && options.length > 0) {
            // Options run in array order, so a later option for the same field overwrites an
            // earlier one; a null element in the array makes this call throw NullPointerException.
            for (ClientOption option : options) {
                option.configOption(clientOptions);
            }
        }
        return clientOptions;
    }

    /**
     * Fetches one schema by numeric id and converts the SchemaData body with
     * Converter.toSchemaDetail. The SchemaNotExistException thrown for 404 is not an IOException,
     * so it passes the catch unchanged while finally still releases the connection.
     */
    protected SchemaDetail getSchemaById0(long id) throws SchemaNotExistException {
        String url = RestfulApiPathUtils.urlOfGetSchemaById(getServer(), id);

        GetMethod getMethod = new GetMethod(url);
        try {
            int statusCode = httpClient.executeMethod(getMethod);
            if (statusCode == 200) {
                String responseMsg = getMethod.getResponseBodyAsString();
                SchemaData schemaData = JsonUtils.unmarshalFromString(responseMsg, SchemaData.class);
                return Converter.toSchemaDetail(schemaData);
            }

            // 404: schema not found
            if (statusCode == 404)
                throw new SchemaNotExistException(id);

            // Any other status, e.g. 500 or 401, ends here; a 503 gives "request <url> exception,
            // response code: 503".
            throw new RuntimeException(String.format("request %s exception, response code: %d", url,
                statusCode));
        } catch (IOException e) {
            // I/O failures, read timeouts included, are rethrown unchecked with the URL, so the
            // signature lists only the domain exception.
            throw new RuntimeException("request " + url + " encountered exception", e);
        } finally {
            // Runs after a return and after every exception alike, so the connection goes back to
            // the manager on every path.
            getMethod.releaseConnection();
        }
    }

    /**
     * Looks up a schema under a subject by its content. The schema string is passed through
     * JsonUtils.marshalToString and POSTed as JSON. A 200 returns the matching SchemaData
     * converted to SchemaDetail, and a 404 reports both the subject and the schema text.
     */
    protected SchemaDetail searchSchema0(String subject, String schema)
                                                                       throws SchemaNotExistException {
        String url = RestfulApiPathUtils.urlOfSearchSchema(getServer(), subject);
        PostMethod postMethod = new PostMethod(url);

        try {
            postMethod.setRequestEntity(new StringRequestEntity(JsonUtils.marshalToString(schema),
                    "application/json", "UTF-8"));
            int statusCode = httpClient.executeMethod(postMethod);
            if (statusCode == 200) {
                String responseMsg = postMethod.getResponseBodyAsString();
                SchemaData schemaData = JsonUtils.unmarshalFromString(responseMsg, SchemaData.class);
                return Converter.toSchemaDetail(schemaData);
            }

            // 404: schema not found
            if (statusCode == 404)
                throw new SchemaNotExistException(subject, schema);

            throw new RuntimeException(String.format("request %s exception, response code: %d", url,
                statusCode));
        } catch (IOException e) {
            throw new RuntimeException("request " + url + " encountered exception", e);
        } finally {
            postMethod.releaseConnection();
        }
    }

    /**
     * Asks the server for the subject and version it reports for a schema id and returns them as a
     * Pair in that order; 404 reuses the id-based SchemaNotExistException.
     */
    protected Pair<String, Integer> getSubjectAndVersionBySchemaId0(long schemaId)
                                                                                  throws SchemaNotExistException {
        String url = RestfulApiPathUtils.urlOfGetSubjectAndVersion(getServer(), schemaId);

        GetMethod getMethod = new GetMethod(url);
        try {
            int statusCode = httpClient.executeMethod(getMethod);
            if (statusCode == 200) {
                String responseMsg = getMethod.getResponseBodyAsString();
                SubjectAndVersion subjectAndVersion = JsonUtils.unmarshalFromString(responseMsg,
                    SubjectAndVersion.class);
                return new Pair<>(subjectAndVersion.getSubject(), subjectAndVersion.getVersion());
            }

            // 404: schema not found
            if (statusCode == 404)
                throw new SchemaNotExistException(schemaId);

            throw new RuntimeException(String.format("request %s exception, response code: %d", url,
                statusCode));
        } catch (IOException e) {
            throw new RuntimeException("request " + url + " encountered exception", e);
        } finally {
            getMethod.releaseConnection();
        }
    }

    /**
     * Lists all subject names. There is no 404 branch, so a 404 here surfaces as a plain
     * RuntimeException; the anonymous TypeReference keeps the ArrayList<String> element type for
     * unmarshalling.
     */
    protected List<String> getAllSubjects0() {
        String url = RestfulApiPathUtils.urlOfGetAllSubjects(getServer());

        GetMethod getMethod = new GetMethod(url);
        try {
            int statusCode = httpClient.executeMethod(getMethod);
            if (statusCode == 200) {
                String responseMsg = getMethod.getResponseBodyAsString();
                return JsonUtils.unmarshalFromString(responseMsg, new TypeReference<ArrayList<String>>() {
                });
            }

            throw new RuntimeException(String.format("request %s exception, response code: %d", url,
                statusCode));
        } catch (IOException e) {
            throw new RuntimeException("request " + url + " encountered exception", e);
        } finally {
            getMethod.releaseConnection();
        }
    }

    /**
     * Shares executeGetRequest with getMetadata0 and getCompatibilityStrategy0, so a 404 becomes
     * SubjectNotExistException in all three; only the body parsing differs, here a list of
     * integers.
     */
    protected List<Integer> getSchemaVersions0(String subject) throws SubjectNotExistException {
        String url = RestfulApiPathUtils.urlOfGetSchemaVersionsOfSubject(getServer(), subject);

        String responseMsg = executeGetRequest(url, subject);
        return JsonUtils.unmarshalFromString(responseMsg, new TypeReference<ArrayList<Integer>>() {
        });
    }

    /**
     * DELETE on a whole subject. A 200 body is parsed as a list of integers and returned as is,
     * and a 404 becomes SubjectNotExistException.
     */
    protected List<Integer> deleteSubject0(String subject) throws SubjectNotExistException {
        String url = RestfulApiPathUtils.urlOfDeleteSubject(getServer(), subject);

        DeleteMethod deleteMethod = new DeleteMethod(url);
        try {
            int statusCode = httpClient.executeMethod(deleteMethod);
            if (statusCode == 200) {
                String responseMsg = deleteMethod.getResponseBodyAsString();
                return JsonUtils.unmarshalFromString(responseMsg, new TypeReference<ArrayList<Integer>>() {
                });
            }

            // 404: subject not found
            if (statusCode == 404)
                throw new SubjectNotExistException("", "", subject);

            throw new RuntimeException(String.format("request %s exception, response code: %d", url,
                statusCode));
        } catch (IOException e) {
            throw new RuntimeException("request " + url + " encountered exception", e);
        } finally {
            deleteMethod.releaseConnection();
        }
    }

    /**
     * Reads the subject's SchemaSummary through the shared GET helper.
     */
    protected SchemaSummary getMetadata0(String subject) throws SubjectNotExistException {
        String url = RestfulApiPathUtils.urlOfGetSubject(getServer(), subject);

        String responseMsg = executeGetRequest(url, subject);
        return JsonUtils.unmarshalFromString(responseMsg, SchemaSummary.class);
    }

    /**
     * Common GET for subject-scoped reads. It returns the raw 200 body for the caller to
     * unmarshal, and a 404 becomes SubjectNotExistException with two empty strings followed by the
     * subject. Other codes and IOExceptions become RuntimeExceptions, as in the other requests.
     */
    private String executeGetRequest(String url, String subject) throws SubjectNotExistException {
        GetMethod getMethod = new GetMethod(url);

        try {
            int statusCode = httpClient.executeMethod(getMethod);
            if (statusCode == 200) {
                return getMethod.getResponseBodyAsString();
            }

            // 404: subject not found
            if (statusCode == 404)
                throw new SubjectNotExistException("", "", subject);

            throw new RuntimeException(String.format("request %s exception, response code: %d", url,
                statusCode));
        } catch (IOException e) {
            throw new RuntimeException("request " + url + " encountered exception", e);
        } finally {
            getMethod.releaseConnection();
        }
    }

    /**
     * The 200 body is a CompleteSchemaInfo, and only its getSchema() part is converted and
     * returned. A 404 means the subject or that version is missing and becomes
     * SchemaNotExistException(subject, version).
     */
    protected SchemaDetail getSchemaBySubjectAndVersion0(String subject, int version)
                                                                                     throws SchemaNotExistException {
        String url = RestfulApiPathUtils.urlOfGetSchemaBySubjectAndVersion(getServer(), subject,
            version);

        GetMethod getMethod = new GetMethod(url);
        try {
            int statusCode = httpClient.executeMethod(getMethod);
            if (statusCode == 200) {
                String responseMsg = getMethod.getResponseBodyAsString();
                CompleteSchemaInfo schemaInfo = JsonUtils.unmarshalFromString(responseMsg,
                    CompleteSchemaInfo.class);
                return Converter.toSchemaDetail(schemaInfo.getSchema());
            }

            // 404: subject and version not found
            if (statusCode == 404)
                throw new SchemaNotExistException(subject, version);

            throw new RuntimeException(String.format("request %s exception, response code: %d", url,
                statusCode));
        } catch (IOException e) {
            throw new RuntimeException("request " + url + " encountered exception", e);
        } finally {
            getMethod.releaseConnection();
        }
    }

    /**
     * Registers a schema under a subject: the SchemaDetail is converted to SchemaData, POSTed as
     * JSON, and a 200 body is read as a SchemaId. UnauthorizedException is thrown without being
     * declared, so it is unchecked; 409 maps to CompatibilityException. This call has no 404 case.
     */
    protected SchemaId registerSchemaIfNotExist0(String subject, SchemaDetail schemaDetail)
                                                                                            throws CompatibilityException {
        String url = RestfulApiPathUtils.urlOfRegisterSchema(getServer(), subject);
        PostMethod postMethod = new PostMethod(url);

        // Conversion happens before the try, so an exception from Converter propagates unwrapped
        // before any request is sent.
        SchemaData schemaData = Converter.toSchemaData(schemaDetail);
        try {
            postMethod.setRequestEntity(new StringRequestEntity(JsonUtils.marshalToString(schemaData),
                    "application/json", "UTF-8"));
            int statusCode = httpClient.executeMethod(postMethod);
            switch (statusCode) {
                case 200:
                    String responseMsg = postMethod.getResponseBodyAsString();
                    return JsonUtils.unmarshalFromString(responseMsg, SchemaId.class);
                case 401:
                    throw new UnauthorizedException();
                case 409:
                    throw new CompatibilityException();
                default:
                    throw new RuntimeException(String.format(
                        "request %s exception, response code: %d", url, statusCode));
            }
        } catch (IOException e) {
            throw new RuntimeException("request " + url + " encountered exception", e);
        } finally {
            postMethod.releaseConnection();
        }
    }

    /**
     * Sends the whole SchemaSummary to the update URL of the subject held inside it. A 200 returns
     * the summary the server sends back. It uses the same 401 and 409 mapping as
     * registerSchemaIfNotExist0.
     */
    protected SchemaSummary updateOfRegisterSubject0(SchemaSummary schemaBasicRestDO)
                                                                                      throws CompatibilityException {
        String url = RestfulApiPathUtils.urlOfUpdateSubject(getServer(),
            schemaBasicRestDO.getSubject());

        PostMethod postMethod = new PostMethod(url);
        try {
            postMethod.setRequestEntity(new StringRequestEntity(JsonUtils.marshalToString(schemaBasicRestDO),
                "application/json", "UTF-8"));
            int statusCode = httpClient.executeMethod(postMethod);
            switch (statusCode) {
                case 200:
                    String responseMsg = postMethod.getResponseBodyAsString();
                    return JsonUtils.unmarshalFromString(responseMsg, SchemaSummary.class);
                case 401:
                    throw new UnauthorizedException();
                case 409:
                    throw new CompatibilityException();
                default:
                    throw new RuntimeException(String.format(
                        "request %s exception, response code: %d", url, statusCode));
            }
        } catch (IOException e) {
            throw new RuntimeException("request " + url + " encountered exception", e);
        } finally {
            postMethod.releaseConnection();
        }
    }

    /**
     * Deletes one version of a subject; the 200 body is read as a single Integer and unboxed into
     * the int result. Every other status, 404 included, becomes a RuntimeException.
     */
    protected int deleteSchemaBySubjectAndVersion0(String subject, int version) {
        String url = RestfulApiPathUtils.urlOfDeleteSchemaBySubjectAndVersion(getServer(), subject,
            version);

        DeleteMethod deleteMethod = new DeleteMethod(url);
        try {
            int statusCode = httpClient.executeMethod(deleteMethod);
            if (statusCode == 200) {
                String responseMsg = deleteMethod.getResponseBodyAsString();
                return JsonUtils.unmarshalFromString(responseMsg, new TypeReference<Integer>() {
                });
            }

            throw new RuntimeException(String.format("request %s exception, response code: %d", url,
                statusCode));
        } catch (IOException e) {
            throw new RuntimeException("request " + url + " encountered exception", e);
        } finally {
            deleteMethod.releaseConnection();
        }
    }

    /**
     * Posts a type-and-definition request and returns the server's CompatibilityValidateResult.
     * The version goes into the URL as given, and DefaultOpenMetaClient passes -1. Every non-200
     * status, 404 included, becomes a RuntimeException.
     */
    protected CompatibilityValidateResult checkCompatibility(String subject, int version,
                                                             CompatibilityValidateRequest schemaInfo) {
        String url = RestfulApiPathUtils.urlOfCheckCompatibilityUrl(getServer(), subject,
            version);
        PostMethod postMethod = new PostMethod(url);
        try {
            postMethod.setRequestEntity(new StringRequestEntity(
                JsonUtils.marshalToString(schemaInfo), "application/json", "UTF-8"));
            int statusCode = httpClient.executeMethod(postMethod);
            if (statusCode == 200) {
                String responseMsg = postMethod.getResponseBodyAsString();
                return JsonUtils.unmarshalFromString(responseMsg,
                    CompatibilityValidateResult.class);
            }

            throw new RuntimeException(String.format("request %s exception, response code: %d", url,
                statusCode));
        } catch (IOException e) {
            throw new RuntimeException("request " + url + " encountered exception", e);
        } finally {
            postMethod.releaseConnection();
        }
    }

    /**
     * Same request and result handling as checkCompatibility, but against the subject's
     * read-compatibility URL, which carries no version.
     */
    protected CompatibilityValidateResult checkCanReadCompatibility(String subject,
                                                                    CompatibilityValidateRequest schemaInfo) {
        String url = RestfulApiPathUtils.urlOfCheckCanReadCompatibilityUrl(getServer(), subject);
        PostMethod postMethod = new PostMethod(url);
        try {
            postMethod.setRequestEntity(new StringRequestEntity(
                JsonUtils.marshalToString(schemaInfo), "application/json", "UTF-8"));
            int statusCode = httpClient.executeMethod(postMethod);
            if (statusCode == 200) {
                String responseMsg = postMethod.getResponseBodyAsString();
                return JsonUtils.unmarshalFromString(responseMsg,
                    CompatibilityValidateResult.class);
            }

            throw new RuntimeException(String.format("request %s exception, response code: %d", url,
                statusCode));
        } catch (IOException e) {
            throw new RuntimeException("request " + url + " encountered exception", e);
        } finally {
            postMethod.releaseConnection();
        }
    }

    /**
     * Fetches the subject's CompatibilityConfig through the shared GET helper; the caller turns
     * its compatibility string into a CompatibilityStrategy.
     */
    protected CompatibilityConfig getCompatibilityStrategy0(String subject)
                                                                           throws SubjectNotExistException {
        String url = RestfulApiPathUtils.urlOfGetCompatibilityUrl(getServer(), subject);

        String responseMsg = executeGetRequest(url, subject);
        return JsonUtils.unmarshalFromString(responseMsg, CompatibilityConfig.class);
    }

    /**
     * PUTs the new config and returns the config parsed from the server's reply, not the object
     * passed in; 404 becomes SubjectNotExistException.
     */
    protected CompatibilityConfig updateCompatibilityConfig(String subject,
                                                            CompatibilityConfig compatibilityConfig)
                                                                                                    throws SubjectNotExistException {
        String url = RestfulApiPathUtils.urlOfUpdateCompatibility(getServer(), subject);

        PutMethod putMethod = new PutMethod(url);
        try {
            putMethod.setRequestEntity(new StringRequestEntity(
                JsonUtils.marshalToString(compatibilityConfig), "application/json", "UTF-8"));
            int statusCode = httpClient.executeMethod(putMethod);
            if (statusCode == 200) {
                String responseMsg = putMethod.getResponseBodyAsString();
                return JsonUtils.unmarshalFromString(responseMsg, CompatibilityConfig.class);
            }

            // 404: subject not found
            if (statusCode == 404)
                throw new SubjectNotExistException("", "", subject);

            throw new RuntimeException(String.format("request %s exception, response code: %d", url,
                statusCode));
        } catch (IOException e) {
            throw new RuntimeException("request " + url + " encountered exception", e);
        } finally {
            putMethod.releaseConnection();
        }
    }

    /** Get a spec data server address */
    protected String getServer() {
        // Runs once per request, so consecutive requests may go to different servers, as the
        // selector chooses. A null or empty address list throws NoAvailableServerException, and
        // its message shows the addressing's config(), or its class name when config() is null.
        List<String> servers = serverAddressing.addresses();
        if (servers == null || servers.size() == 0)
            throw new NoAvailableServerException("no server return by serverAddressing: "
                                                 + (serverAddressing.config() == null ? serverAddressing
                                                     .getClass().getName() : serverAddressing
                                                     .config()));
        return serverSelector.select(serverAddressing.addresses());
    }

    /**
     * Does nothing; each request method already releases its connection in its own finally block.
     */
    @Override
    public void close() {

    }
}
