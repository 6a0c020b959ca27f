#!/bin/sh
# Starts the engine from this folder in console mode; Ctrl-C stops it.
# Extra JVM flags (system properties) may be given in JAVA_OPTS.
cd "$(dirname "$0")" || exit 1
mkdir -p lib queue domain archive clone packages module
exec java --add-exports java.base/sun.net=ALL-UNNAMED -Djava.security.manager=allow \
  -Dcom.zenlafen.system.deploy.directory="$(pwd)" \
  -Dcom.zenlafen.system.start.mode=cl \
  $JAVA_OPTS -cp 'lib/*' com.zenlafen.engine.main.Main
