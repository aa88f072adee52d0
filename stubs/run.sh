#!/usr/bin/env bash
# Запускает программу против заменителя серверов mail.ru (stubs/MailRuStub.java) и останавливает его после выхода.
set -e
cd "$(dirname "$0")/.."
PORT=3128
JAR=target/blogs-mailru-downloader.jar
[ -f "$JAR" ] || mvn -B -q package -DskipTests
java stubs/MailRuStub.java "$PORT" stubs/blogs &
STUB=$!
trap 'kill $STUB 2>/dev/null' EXIT
for i in $(seq 1 150); do
    (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break
    kill -0 "$STUB" 2>/dev/null || exit 1
    sleep 0.2
done
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$PORT -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=$PORT \
    -Djavax.net.ssl.trustStore=target/stub-keystore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -jar "$JAR" "$@"
