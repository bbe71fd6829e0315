#!/usr/bin/env bash
# Starts the Salesforce and Google stand-ins on 127.0.0.1 with a fresh copy of the sample org
# (target/sample-org) and a Drive folder tree (target/drive), then the service on port 8080 with
# every setting pointed at them. Ctrl-C ends all three. Run after `mvn -B package`.
set -euo pipefail
cd "$(dirname "$0")/.."
JAR=target/xfp-export.jar
rm -rf target/sample-org target/drive
cp -r stubs/sample-org target/sample-org
mkdir -p target/drive/Invoices target/drive/Contracts
trap 'kill $(jobs -p) 2>/dev/null' EXIT INT TERM
java -cp "$JAR" stubs/SalesforceStub.java 8081 target/sample-org demo-client demo-secret demo@example.com demo-password &
java -cp "$JAR" stubs/GoogleStub.java 8082 target/drive demo-google-client demo-google-secret demo-refresh-token &
sleep 5
PORT=8080 SELF_CALL_URL=http://127.0.0.1:8080 \
SF_LOGIN_URL=http://127.0.0.1:8081 SF_CLIENT_ID=demo-client SF_CLIENT_SECRET=demo-secret \
SF_USERNAME=demo@example.com SF_PASSWORD=demo-password SF_NAMESPACE= \
GOOGLE_CLIENT_ID=demo-google-client GOOGLE_CLIENT_SECRET=demo-google-secret \
GOOGLE_REFRESH_TOKEN=demo-refresh-token \
GOOGLE_TOKEN_URL=http://127.0.0.1:8082/token GOOGLE_DRIVE_ROOT_URL=http://127.0.0.1:8082/ \
java -jar "$JAR" &
wait
