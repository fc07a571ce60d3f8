#!/usr/bin/env bash
# Starts what the app talks to on this machine, installing what is missing: PostgreSQL and
# parse-server (package.json), with the keys of res/values/strings.xml. Running servers stay.
set -e
cd "$(dirname "$0")/.."
command -v pg_ctlcluster >/dev/null || { apt-get update -qq; DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null; }
service postgresql start >/dev/null
su postgres -c "psql -qc \"CREATE ROLE parse LOGIN PASSWORD 'parse'\"" 2>/dev/null || true
su postgres -c "createdb -O parse parse" 2>/dev/null || true

[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund >/dev/null
curl -sf http://127.0.0.1:1337/parse/health >/dev/null && exit 0
mkdir -p target
PARSE_SERVER_LOGS_FOLDER="$PWD/target/parse-logs" nohup npx parse-server --port 1337 \
	--appId barcodelinks --clientKey barcodelinks-client --masterKey barcodelinks-master \
	--databaseURI postgres://parse:parse@127.0.0.1:5432/parse --allowClientClassCreation true \
	> target/parse-server.log 2>&1 &
for i in $(seq 60); do
	curl -sf http://127.0.0.1:1337/parse/health >/dev/null && exit 0
	sleep 1
done
cat target/parse-server.log
exit 1
