#!/usr/bin/env bash
# Starts what the program and its tests talk to, each unless its port already answers:
# Redis (Debian's redis-server), the auth server's and the gateway's stand-ins, and with the
# argument "mail" GreenMail standalone for alarm mails. Output goes to logs/.
cd "$(dirname "$0")/.." || exit 1
mkdir -p logs
answers() { (exec 3<>"/dev/tcp/localhost/$1") 2>/dev/null; }
start() { # port log command...
	local port=$1 log=$2; shift 2
	answers "$port" && return
	nohup "$@" >"logs/$log" 2>&1 &
	for _ in $(seq 60); do answers "$port" && return; sleep 1; done
	echo "$log: nothing answers on $port" >&2; exit 1
}
command -v redis-server >/dev/null || { apt-get update && apt-get install -y redis-server; } >logs/apt.log 2>&1
start 6379 redis.log redis-server --port 6379 --bind 127.0.0.1 --save ''
start "$(sed -n 's/^auth.port=//p' src/main/resources/client.properties)" auth.log java stubs/AuthServer.java
start 80 gateway.log java stubs/Gateway.java
if [ "$1" = mail ]; then
	jar=target/stubs/greenmail-standalone-1.6.15.jar
	[ -f "$jar" ] || mvn -q -B dependency:copy -Dartifact=com.icegreen:greenmail-standalone:1.6.15 -DoutputDirectory=target/stubs
	start 3025 greenmail.log java -Dgreenmail.setup.test.smtp -Dgreenmail.auth.disabled -Dgreenmail.verbose -jar "$jar"
fi
