#!/bin/bash
# Sets up the stand-in for the web browser: installs what java.awt.Desktop.browse needs on Debian
# (GTK 3, gvfs, a D-Bus session launcher, xdg-utils), registers stubs/stub-browser.desktop for the
# current user and makes it the default application for http and https links.
# Then start a program inside a D-Bus session: dbus-run-session -- java ...
# The URLs it is given go to $BROWSER_LOG (default /tmp/stub-browser.log).
set -e
here="$(cd "$(dirname "$0")" && pwd)"

missing=""
for p in libgtk-3-0 gvfs gvfs-backends dbus-x11 xdg-utils; do
	dpkg -s "$p" > /dev/null 2>&1 || missing="$missing $p"
done
if [ -n "$missing" ]; then
	sudo=""; [ "$(id -u)" != 0 ] && sudo=sudo
	$sudo apt-get install -y --no-install-recommends $missing
fi

apps="${XDG_DATA_HOME:-$HOME/.local/share}/applications"
mkdir -p "$apps"
sed "s|^Exec=browser|Exec=$here/browser|" "$here/stub-browser.desktop" > "$apps/stub-browser.desktop"
command -v update-desktop-database > /dev/null && update-desktop-database "$apps" || true
xdg-mime default stub-browser.desktop x-scheme-handler/http x-scheme-handler/https
echo "http handler:  $(xdg-mime query default x-scheme-handler/http)"
echo "https handler: $(xdg-mime query default x-scheme-handler/https)"
