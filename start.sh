#!/bin/sh
# Builds the driver terminal, starts the dispatch stand-in with its sample data on 127.0.0.1:22457,
# then MicroEmulator's window with the MIDlet. The stand-in reads its commands from this terminal;
# closing the window stops both.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=tmdriver/target/classes:$(cat tmdriver/target/classpath.txt)
exec 3<&0
java -cp "$CP" standin.DispatchServer 22457 stubs/dispatch-data.txt <&3 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
sleep 1
# MicroEmulator's own MIDlet class loader runs the MIDlet as a phone does; the agent patches the host.
java -Dfile.encoding=ISO-8859-1 -javaagent:stubs/target/stubs-1.61.3.jar -cp "$CP" org.microemu.app.Main ru.pelbeno.www.TaxiMasterDriver
