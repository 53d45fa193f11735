#!/bin/sh
# Stand-in for the app's servers (not part of the app): stubs/device/java runs it inside the
# sandbox as `start.sh WORKDIR` before the app's JVM: it makes a certificate with keytool for every
# host folder here (a folder name with a dot), starts Server.java in the background on
# 127.0.0.1:80 (HTTP) and :443 (HTTPS), logging to WORKDIR/server.log, waits until it serves, and
# prints the JVM options that make the app trust the certificate.
set -e
dir=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"
work=$(cd "$1" && pwd)
log=$work/server.log
bin=$(dirname "$(readlink -f "$(command -v keytool)")") # the JDK's own java, never a wrapper
pass=stubs-server
san=$(cd "$dir" && ls -d *.*/ | sed 's|/$||; s|^|dns:|' | paste -sd, -)
rm -f "$work/server.p12" "$work/server.cer" "$work/trust.p12"
{
	"$bin/keytool" -genkeypair -alias server -keyalg RSA -validity 30 -dname CN=stubs-server \
		-ext "SAN=$san" -keystore "$work/server.p12" -storepass $pass -keypass $pass
	"$bin/keytool" -exportcert -alias server -keystore "$work/server.p12" -storepass $pass -file "$work/server.cer"
	"$bin/keytool" -importcert -noprompt -alias server -file "$work/server.cer" -keystore "$work/trust.p12" -storepass $pass
} >>"$log" 2>&1
"$bin/java" "$dir/Server.java" "$dir" "$work/server.p12" $pass </dev/null >>"$log" 2>&1 &
pid=$!
i=0
until grep -q '^Serving' "$log"; do
	if ! kill -0 $pid 2>/dev/null || [ $((i += 1)) -gt 600 ]; then
		echo "stubs/server: the server did not start, see $log" >&2
		exit 1
	fi
	sleep 0.1
done
echo "-Djavax.net.ssl.trustStore=$work/trust.p12 -Djavax.net.ssl.trustStorePassword=$pass"
