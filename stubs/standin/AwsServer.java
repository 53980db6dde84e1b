// Stand-in for Amazon Cognito Identity and DynamoDB (not reachable here): one HTTPS server on 127.0.0.1 (port 443,
// where the AWS Android SDK 2.4.2 sends FeedbackSender's calls) answering the JSON calls told apart by X-Amz-Target:
// Cognito GetId (a new identity id in the pool's region), GetCredentialsForIdentity (new random session credentials
// for the identity sent, expiring in an hour) and DynamoDB PutItem (the table name and item as sent, appended as one
// JSON line to the items file). Any other target gets a 400 UnknownOperationException.
// The SDK keeps its real endpoints: the JVM runs with -Djdk.net.hosts.file=<file>, a file mapping
// cognito-identity.us-east-1.amazonaws.com and dynamodb.us-east-1.amazonaws.com to 127.0.0.1. start() makes a
// self-signed certificate for both hosts with the JDK's keytool and makes HttpsURLConnection in this JVM trust it.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AwsServer {
    private static final String COGNITO_HOST = "cognito-identity.us-east-1.amazonaws.com";
    private static final String DYNAMODB_HOST = "dynamodb.us-east-1.amazonaws.com";
    private static final String UPPER_DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpsServer mServer;
    private final File mItemsFile;

    private AwsServer(HttpsServer server, File itemsFile) {
        mServer = server;
        mItemsFile = itemsFile;
    }

    public static AwsServer start(File itemsFile) throws Exception {
        File dir = Files.createTempDirectory("aws-standin").toFile();
        String password = random(KEY_CHARS.substring(0, 62), 20);
        File keyStoreFile = new File(dir, "aws-standin.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "aws", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                "-dname", "CN=" + COGNITO_HOST, "-ext", "SAN=dns:" + COGNITO_HOST + ",dns:" + DYNAMODB_HOST,
                "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", password)
                .redirectErrorStream(true).start();
        String keytoolOutput = new String(readAll(keytool.getInputStream()), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + keytoolOutput);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password.toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keyStore);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trustManagers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        AwsServer aws = new AwsServer(server, itemsFile);
        server.createContext("/", aws::handle);
        server.start();
        return aws;
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Requests are answered without checking their SigV4 signature or credentials, which the real
     * services verify and reject when wrong.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        byte[] requestBody = readAll(exchange.getRequestBody());
        JsonNode request = requestBody.length > 0 ? MAPPER.readTree(requestBody) : MAPPER.createObjectNode();
        ObjectNode response = MAPPER.createObjectNode();
        int status = 200;
        if ("AWSCognitoIdentityService.GetId".equals(target)) {
            String poolId = request.path("IdentityPoolId").asText();
            // The pool id is not checked and each call makes a new id, whereas Cognito rejects an
            // unknown pool and gives back the id already linked to logins it knows.
            response.put("IdentityId", poolId.substring(0, poolId.indexOf(':') + 1) + UUID.randomUUID());
        } else if ("AWSCognitoIdentityService.GetCredentialsForIdentity".equals(target)) {
            // The identity is echoed without checking it exists; Cognito answers an unknown one
            // with ResourceNotFoundException.
            response.put("IdentityId", request.path("IdentityId").asText());
            ObjectNode credentials = response.putObject("Credentials");
            credentials.put("AccessKeyId", "ASIA" + random(UPPER_DIGITS, 16));
            credentials.put("SecretKey", random(KEY_CHARS, 40));
            credentials.put("SessionToken", random(KEY_CHARS, 200));
            credentials.put("Expiration", System.currentTimeMillis() / 1000 + 3600);
        } else if ("DynamoDB_20120810.PutItem".equals(target)) {
            // The item is stored without checking the table, its key attributes or any condition,
            // all of which DynamoDB enforces before writing.
            ObjectNode item = MAPPER.createObjectNode();
            item.set("TableName", request.get("TableName"));
            item.set("Item", request.get("Item"));
            synchronized (this) {
                try (OutputStream out = new FileOutputStream(mItemsFile, true)) {
                    out.write((MAPPER.writeValueAsString(item) + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        } else {
            status = 400;
            response.put("__type", "com.amazon.coral.service#UnknownOperationException");
            response.put("message", "Unknown operation " + target);
        }
        byte[] body = MAPPER.writeValueAsBytes(response);
        CRC32 crc = new CRC32();
        crc.update(body);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        exchange.getResponseHeaders().set("Content-Type", contentType != null ? contentType : "application/x-amz-json-1.1");
        exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        exchange.getResponseHeaders().set("x-amz-crc32", Long.toString(crc.getValue()));
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String random(String chars, int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return builder.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
