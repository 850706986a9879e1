#!/bin/bash
# Stand-in maker for a Tomcat home running IxraVan (7.0 or 6.3) and for the update server's archive,
# for trying the updater on this machine; not a real Tomcat nor a real IxraVan.
# Usage: make-home.sh <home-dir> <70|63> <update-folder>
set -e
[ $# -eq 3 ] && { [ "$2" = 70 ] || [ "$2" = 63 ]; } || { echo "Usage: $0 <home-dir> <70|63> <update-folder>" >&2; exit 1; }
STUBS=$(cd "$(dirname "$0")" && pwd)
JAR=$STUBS/ixravan/target/ixravan-stub.jar
[ -f "$JAR" ] || mvn -B -q -f "$STUBS/ixravan/pom.xml" package
mkdir -p "$1" "$3"
HOME_DIR=$(cd "$1" && pwd)
UPD=$(cd "$3" && pwd)
if [ "$2" = 70 ]; then
	WEBAPP=ixravan; OLD=7.0.1; NEW=7.0.2
	printf 'spring.jpa.properties.hibernate.dialect=org.hibernate.dialect.H2Dialect\nspring.jpa.hibernate.ddl-auto=none\n' > "$HOME_DIR/ixravan.properties"
else
	WEBAPP=IxraVan; OLD=6.3.12; NEW=6.3.13
	printf 'hibernate.dialect=org.hibernate.dialect.H2Dialect\nhibernate.hbm2ddl=none\n' > "$HOME_DIR/IxraVan.cfg"
fi
cd "$HOME_DIR"
mkdir -p conf logs bin webapps
cat > conf/server.xml <<XML
<?xml version="1.0" encoding="UTF-8"?>
<Server port="8005" shutdown="SHUTDOWN">
	<Service name="Catalina">
		<Connector port="8080" protocol="HTTP/1.1" connectionTimeout="20000"/>
	</Service>
</Server>
XML
cat > bin/startup.sh <<SH
#!/bin/bash
# Stand-in Tomcat startup: starts the IxraVan stand-in in the background.
cd "$HOME_DIR"
nohup java -jar "$JAR" "$HOME_DIR" >> logs/catalina.out 2>&1 < /dev/null &
echo \$! > bin/ixravan.pid
SH
cat > bin/shutdown.sh <<'SH'
#!/bin/bash
# Stand-in Tomcat shutdown: stops the IxraVan stand-in and waits until it is gone.
cd "$(dirname "$0")/.."
PID=$(cat bin/ixravan.pid)
kill "$PID"
while [ -e /proc/$PID ] && ! grep -q ') Z ' /proc/$PID/stat 2>/dev/null; do sleep 0.2; done
rm -f bin/ixravan.pid
SH
chmod +x bin/startup.sh bin/shutdown.sh
# war <file> <version>: a small war whose manifest names the version
war() {
	local d; d=$(mktemp -d)
	echo "<html><body>IxraVan $2 stand-in</body></html>" > "$d/index.html"
	printf 'Implementation-Version: %s\n' "$2" > "$d/manifest.txt"
	jar cfm "$1" "$d/manifest.txt" -C "$d" index.html
	rm -rf "$d"
}
war "webapps/$WEBAPP.war" $OLD
A=$(mktemp -d)
mkdir "$A/lib"
war "$A/$WEBAPP.war" $NEW
echo "extra library of IxraVan $NEW" > "$A/readme.txt"
jar cf "$A/lib/ixravan-extra.jar" -C "$A" readme.txt
rm "$A/readme.txt"
(cd "$A" && md5sum "$WEBAPP.war" > md5sum.txt)
rm -f "$UPD/$NEW.zip"
jar cfM "$UPD/$NEW.zip" -C "$A" .
rm -rf "$A"
echo "Made $HOME_DIR ($2, $WEBAPP.war $OLD) and $UPD/$NEW.zip"
