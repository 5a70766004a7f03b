#!/bin/sh
# Starts the stand-in server (HTTP API + MQTT 5 broker) in the foreground; builds the jar first if needed.
set -e
cd "$(dirname "$0")"
JAR=target/quadara-stubs.jar
if [ ! -f "$JAR" ] || [ ! -d target/lib ] || [ -n "$(find pom.xml src -newer "$JAR" 2>/dev/null | head -n 1)" ]; then
  mvn -q -B -f pom.xml package
fi
exec java ${STUB_HTTP_PORT:+-Dstub.http.port=$STUB_HTTP_PORT} ${STUB_MQTT_PORT:+-Dstub.mqtt.port=$STUB_MQTT_PORT} \
  $STUB_JAVA_OPTS -jar "$JAR" "$@"
