// Stands in for the app's server as a whole: starts the HTTP API and the MQTT 5 broker (embedded HiveMQ CE) on 127.0.0.1.
package com.quadara.ai.stubs;

import com.hivemq.embedded.EmbeddedExtension;
import com.hivemq.embedded.EmbeddedHiveMQ;
import com.hivemq.extension.sdk.api.ExtensionMain;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartOutput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopOutput;
import com.hivemq.extension.sdk.api.services.Services;
import com.sun.net.httpserver.HttpServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

/**
 * Writes a HiveMQ config and a log config under the work directory, then starts an embedded
 * broker. Its extension gives each client a new ScramAuthenticator and the one shared MqttServices
 * interceptor. The HTTP API starts only after the extension has run, and main then blocks until
 * the shutdown hook has closed both servers.
 */
public final class StubServer {
    private static volatile boolean extensionStarted;

    public static void main(String[] args) throws Exception {
        long t0 = System.nanoTime();
        int httpPort = Integer.getInteger("stub.http.port", 18080);
        int mqttPort = Integer.getInteger("stub.mqtt.port", 1883);
        Path work = Path.of(System.getProperty("stub.work.dir", "target/run")).toAbsolutePath();
        Path conf = Files.createDirectories(work.resolve("conf"));
        Path data = Files.createDirectories(work.resolve("data"));
        Path extensions = Files.createDirectories(work.resolve("extensions"));
        Files.writeString(conf.resolve("config.xml"), """
                <?xml version="1.0"?>
                <hivemq>
                  <listeners><tcp-listener><port>%d</port><bind-address>127.0.0.1</bind-address></tcp-listener></listeners>
                  <persistence><mode>in-memory</mode></persistence>
                  <anonymous-usage-statistics><enabled>false</enabled></anonymous-usage-statistics>
                </hivemq>
                """.formatted(mqttPort));
        Files.writeString(conf.resolve("logback.xml"), """
                <configuration>
                  <appender name="OUT" class="ch.qos.logback.core.ConsoleAppender">
                    <encoder><pattern>%-5level [hivemq] %msg%n</pattern></encoder>
                  </appender>
                  <root level="WARN"><appender-ref ref="OUT"/></root>
                </configuration>
                """);

        ExtensionMain main = new ExtensionMain() {
            @Override
            public void extensionStart(ExtensionStartInput in, ExtensionStartOutput out) {
                Services.securityRegistry().setEnhancedAuthenticatorProvider(i -> new ScramAuthenticator());
                MqttServices services = new MqttServices();
                Services.initializerRegistry().setClientInitializer((i, ctx) -> ctx.addPublishInboundInterceptor(services));
                extensionStarted = true;
            }

            @Override
            public void extensionStop(ExtensionStopInput in, ExtensionStopOutput out) { }
        };
        EmbeddedHiveMQ hivemq = EmbeddedHiveMQ.builder()
                .withConfigurationFolder(conf).withDataFolder(data).withExtensionsFolder(extensions)
                .withEmbeddedExtension(EmbeddedExtension.builder().withId("quadara-stub").withName("Quadara stub")
                        .withVersion("1.0").withAuthor("stub").withPriority(1000).withStartPriority(1000)
                        .withExtensionMain(main).build())
                .build();
        HttpServer[] http = new HttpServer[1];
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (http[0] != null) http[0].stop(0);
            try { hivemq.close(); } catch (Exception e) { System.out.println("broker close failed: " + e); }
            stopped.countDown();
        }));

        try {
            hivemq.start().join();
            // HiveMQ would let every CONNECT in without the authenticator: refuse to run like that.
            if (!extensionStarted) throw new IllegalStateException("the SCRAM authenticator was not registered");
            http[0] = HttpApi.start(httpPort);
        } catch (Exception e) {
            System.out.println("stub server failed to start: " + e);
            System.exit(1); // the shutdown hook closes whatever did start
        }
        System.out.printf("startup took %d ms%n", (System.nanoTime() - t0) / 1_000_000);
        System.out.printf("stub server ready: http://127.0.0.1:%d mqtt 127.0.0.1:%d%n", httpPort, mqttPort);
        stopped.await();
    }
}
