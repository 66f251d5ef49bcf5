#!/usr/bin/env python3
"""INCY's tray menu for Wayland sessions, where the JVM's tray icon does not work.

SystemTray starts it as `python3 wayland_tray.py ICON_PATH`. It shows Open, Connect, Auto-connect
and Exit through Gtk and AppIndicator, and prints the chosen item's word on stdout, one a line:
open, connect, autoconnect-on, autoconnect-off, exit. It reads `label TEXT` (the text beside the
icon) and `autoconnect on|off` (the check mark) lines on stdin, and ends when stdin closes.
It exits with 1 when Gtk or AppIndicator cannot be imported.
"""
import sys
import threading

try:
    import gi

    gi.require_version("Gtk", "3.0")
    from gi.repository import GLib, Gtk

    try:
        gi.require_version("AyatanaAppIndicator3", "0.1")
        from gi.repository import AyatanaAppIndicator3 as AppIndicator
    except (ValueError, ImportError):
        gi.require_version("AppIndicator3", "0.1")
        from gi.repository import AppIndicator3 as AppIndicator
except (ValueError, ImportError) as error:
    print(f"wayland_tray: no Gtk/AppIndicator: {error}", file=sys.stderr)
    sys.exit(1)


def say(word):
    print(word, flush=True)


def main():
    icon = sys.argv[1] if len(sys.argv) > 1 else "network-vpn"
    indicator = AppIndicator.Indicator.new("incy", icon, AppIndicator.IndicatorCategory.APPLICATION_STATUS)
    indicator.set_status(AppIndicator.IndicatorStatus.ACTIVE)
    indicator.set_title("INCY")

    menu = Gtk.Menu()
    for text, word in (("Open", "open"), ("Connect", "connect")):
        item = Gtk.MenuItem(label=text)
        item.connect("activate", lambda _item, w=word: say(w))
        menu.append(item)

    # Set while the app's own value is applied, so that change is not echoed back as a choice.
    applying = [False]
    auto = Gtk.CheckMenuItem(label="Auto-connect")
    auto.connect(
        "toggled",
        lambda item: applying[0] or say("autoconnect-on" if item.get_active() else "autoconnect-off"),
    )
    menu.append(auto)
    menu.append(Gtk.SeparatorMenuItem())
    quit_item = Gtk.MenuItem(label="Exit")
    quit_item.connect("activate", lambda _item: say("exit"))
    menu.append(quit_item)
    menu.show_all()
    indicator.set_menu(menu)

    def apply(line):
        command, _, value = line.rstrip("\n").partition(" ")
        if command == "autoconnect":
            applying[0] = True
            auto.set_active(value == "on")
            applying[0] = False
        elif command == "label":
            indicator.set_label(value, "")
            indicator.set_title(value or "INCY")
        return False

    def read_stdin():
        for line in sys.stdin:
            GLib.idle_add(apply, line)
        GLib.idle_add(Gtk.main_quit)

    threading.Thread(target=read_stdin, daemon=True).start()
    Gtk.main()


if __name__ == "__main__":
    main()
