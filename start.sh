#!/bin/bash
# Starts the server as its users run it: creates the database named in src/main/config/system.properties
# from the shipped SQL (src/main/resources/db/*.sql), then the stand-ins' SQL (stubs/db/*.sql), when it is
# missing, then serves the war in Jetty
# on 127.0.0.1:8080 (mvn jetty:run-exploded, from target/server/deployments/ROOT.war; the pom sets
# the jboss.* directories).
set -euo pipefail
cd "$(dirname "$0")"
url=$(grep -E '^dbConnectionUrl=' src/main/config/system.properties | cut -d= -f2-)
user=$(grep -E '^dbUserName=' src/main/config/system.properties | cut -d= -f2-)
db=${url##*/}; db=${db%%\?*}
hostport=${url#jdbc:postgresql://}; hostport=${hostport%%/*}
host=${hostport%%:*}; port=${hostport##*:}
if ! psql -h "$host" -p "$port" -U "$user" -tAc "select 1 from pg_database where datname='$db'" postgres | grep -q 1; then
    echo "creating database $db"
    createdb -h "$host" -p "$port" -U "$user" "$db"
    for f in src/main/resources/db/*.sql stubs/db/*.sql; do
        psql -q -v ON_ERROR_STOP=1 -h "$host" -p "$port" -U "$user" -d "$db" -f "$f"
    done
fi
# the log folder (jboss.server.log.dir): the server writes server.log there and greps it for a failed job's lines
mkdir -p target/server/log
exec mvn -B -Dmaven.test.skip=true jetty:run-exploded "$@"
