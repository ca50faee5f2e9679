/*
 * Sends one JSON request per call to the front proxy over HTTP POST and turns the answer into
 * either a response object or a local file. Both doBiz and download build the request in post and
 * a fresh client in client. post takes the proxy address from the context's running parameters and
 * falls back to the bank login configuration. client takes its timeouts from timeout, which the
 * connection test and SFTP login code also read, so one running parameter governs all of them. An
 * EBContext must be set before either call, because post and charset read it directly.
 */
package kd.ebg.receipt.business.receipt.atom.impl;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Map;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSONObject;

/**
 * 前置机代理程序请求：把 JSON 请求报文 POST 到银行账号（前置机）配置的代理程序 IP 端口，返回应答报文。
 * IP、端口取 EBContext 的运行参数 front_proxy_ip / front_proxy_port，没有时取银行账号的配置；
 * 超时取运行参数 timeout（毫秒）。
 */
public class BankFrontProxyRequestImpl {

    /**
     * 30 seconds. Used for the connect, socket and pool-lease timeouts when the running parameter
     * is absent or not made only of digits.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    public BankReceiptResponseEB doBiz(BankReceiptRequest request) {
        Charset charset = charset();
        // A new client is built for each call and closed with the response. Resources close in
        // reverse order, so the response is released before the client.
        try (CloseableHttpClient client = client(); CloseableHttpResponse response = client.execute(post(request, charset))) {
            // The body is read before the status check so that a failed answer's text can go into
            // the exception message.
            String text = EntityUtils.toString(response.getEntity(), charset);
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new ReceiptException("front proxy answered HTTP " + response.getStatusLine().getStatusCode() + ": " + text);
            }
            return new BankReceiptResponseEB(text);
        } catch (IOException e) {
            // Transport failures, timeouts included, surface as ReceiptException with the cause
            // kept.
            throw new ReceiptException(e.getMessage(), e);
        }
    }

    /** 下载文件请求：应答为文件内容时写入 target；代理程序只在失败时应答 JSON（code 001）。 */
    public void download(BankReceiptRequest request, File target) throws IOException {
        Charset charset = charset();
        try (CloseableHttpClient client = client(); CloseableHttpResponse response = client.execute(post(request, charset))) {
            HttpEntity entity = response.getEntity();
            // ContentType.get returns null when the entity has no Content-Type header. Such an
            // answer with status 200 is treated as file content.
            ContentType type = ContentType.get(entity);
            // The proxy reports failure by a non-200 status or by a JSON body. In either case
            // nothing is written to target.
            if (response.getStatusLine().getStatusCode() != 200
                    || (type != null && ContentType.APPLICATION_JSON.getMimeType().equals(type.getMimeType()))) {
                String text = EntityUtils.toString(entity, charset);
                // Example: the body {"code":"001","message":"no such file"} gives the exception
                // message "no such file". A non-JSON body, or JSON without a message, uses the raw
                // text.
                JSONObject answer = text.startsWith("{") ? JSONObject.parseObject(text) : new JSONObject();
                throw new ReceiptException(StringUtils.defaultIfEmpty(answer.getString("message"), text));
            }
            // Files.newOutputStream creates the file or truncates an existing one, so a
            // re-download overwrites it; the parent directory must already exist. IOExceptions
            // here propagate unwrapped, unlike in doBiz.
            try (OutputStream out = Files.newOutputStream(target.toPath())) {
                entity.writeTo(out);
            }
        }
    }

    private HttpPost post(BankReceiptRequest request, Charset charset) {
        EBContext context = EBContext.getContext();
        Map<String, String> params = context.getRunningParams();
        String ip = params.get("front_proxy_ip");
        String port = params.get("front_proxy_port");
        // Both running parameters must be present for the configuration to be skipped. If either
        // is empty, both come from the bank login configuration of the context.
        if (StringUtils.isEmpty(ip) || StringUtils.isEmpty(port)) {
            BankFtpProperties properties = (BankFtpProperties) EBConfigBuilder.getInstance()
                    .buildConfig(BankFtpProperties.class, context.getBankLoginID());
            ip = properties.getFrontProxyIP();
            port = String.valueOf(properties.getFrontProxyPort());
        }
        HttpPost post = new HttpPost("http://" + ip.trim() + ":" + port.trim() + "/");
        // The body is encoded with the same charset that decodes the answer, and the content type
        // names that charset.
        post.setEntity(new StringEntity(request.getRequestStr(), ContentType.create("application/json", charset)));
        return post;
    }

    /** 运行参数 timeout（毫秒），没有上下文或未设置时为默认值 */
    public static int timeout() {
        EBContext context = EBContext.getContext();
        String timeout = context == null ? null : context.getRunningParams().get("timeout");
        // isNumeric accepts only digits. Null, empty, "-1" or "15s" fall back to 30000, while
        // "15000" gives 15000 ms.
        return StringUtils.isNumeric(timeout) ? Integer.parseInt(timeout) : DEFAULT_TIMEOUT;
    }

    private CloseableHttpClient client() {
        int millis = timeout();
        // One value serves as the connect, socket-read and connection-lease timeout.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(millis).setSocketTimeout(millis)
                .setConnectionRequestTimeout(millis).build();
        // Automatic retries are disabled, so a failed POST is not sent again.
        return HttpClients.custom().setDefaultRequestConfig(config).disableAutomaticRetries().build();
    }

    private static Charset charset() {
        String name = EBContext.getContext().getCharsetName();
        // An empty charset name falls back to UTF-8. An unknown name makes Charset.forName throw.
        return Charset.forName(StringUtils.isEmpty(name) ? "UTF-8" : name);
    }
}
