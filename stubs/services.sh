#!/usr/bin/env bash
# STAND-INS: starts or stops the chat server (prosody, stubs/prosody.cfg.lua) and the push server
# (mosquitto, stubs/mosquitto.conf) on this machine. "start" also makes the TLS certificate of the
# chat host "localhost" and the JVM trust store target/stubs-truststore.jks that surefire's argLine
# names. Usage: stubs/services.sh start|stop   (as root; .ci/run and the README use it)
set -euo pipefail
cd "$(dirname "$0")/.."
RUN=/tmp/calnedor-stubs
PCFG="$PWD/stubs/prosody.cfg.lua"
STORE="$PWD/target/stubs-truststore.jks"

wait_port() {
  for _ in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0; sleep 0.2; done
  echo "no server on port $1" >&2; return 1
}

case "${1:-}" in
start)
  mkdir -p "$RUN/prosody/data" "$RUN/prosody/certs" "$RUN/mosquitto" target
  if [ ! -s "$RUN/prosody/certs/localhost.crt" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=localhost \
      -addext subjectAltName=DNS:localhost \
      -keyout "$RUN/prosody/certs/localhost.key" -out "$RUN/prosody/certs/localhost.crt" 2>/dev/null
    rm -f "$STORE"
  fi
  if [ ! -s "$STORE" ]; then
    keytool -importcert -noprompt -alias prosody -file "$RUN/prosody/certs/localhost.crt" \
      -keystore "$STORE" -storepass changeit > /dev/null 2>&1
  fi
  chown -R prosody:prosody "$RUN/prosody"
  chmod 600 "$RUN/prosody/certs/localhost.key"
  chown -R mosquitto "$RUN/mosquitto"
  prosodyctl --config "$PCFG" status > /dev/null 2>&1 || prosodyctl --config "$PCFG" start > /dev/null
  [ -s "$RUN/mosquitto/mosquitto.pid" ] && kill -0 "$(cat "$RUN/mosquitto/mosquitto.pid")" 2>/dev/null \
    || mosquitto -c stubs/mosquitto.conf -d
  wait_port 5222
  wait_port 1883
  ;;
stop)
  prosodyctl --config "$PCFG" stop > /dev/null 2>&1 || true
  if [ -s "$RUN/mosquitto/mosquitto.pid" ]; then
    kill "$(cat "$RUN/mosquitto/mosquitto.pid")" 2>/dev/null || true
    rm -f "$RUN/mosquitto/mosquitto.pid"
  fi
  ;;
*)
  echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
