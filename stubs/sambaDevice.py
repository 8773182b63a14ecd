#!/usr/bin/env python3
"""Stand-in for the F100 generator's boot monitor, not the device itself: it serves the text
commands that samProg sends on a pseudo-terminal, with a sparse memory in which unwritten bytes
read as 0. It prints its port first, then runs until it is ended.

  python3 stubs/sambaDevice.py [--busy] [--silent] [--split] [--serial ARF101...]

--busy keeps the ready bit of the flash status word clear. --silent never answers. --split sends
the first byte of each answer 50 ms before the rest. --serial links the serial number to the
port in $SAMBA_PORTS (default: samba-ports in the temp folder), where stubs/listComPorts.exe finds it.
"""
import os, pty, signal, sys, tempfile, time, tty

FLASH_STATUS = 0x400A0008
memory = {}
pending = b""


def next_byte():
    global pending
    while not pending:
        pending = os.read(master, 4096)
    byte, pending = pending[:1], pending[1:]
    return byte


def answer(data):
    if "--silent" in sys.argv:
        return
    if "--split" in sys.argv:
        os.write(master, data[:1])
        time.sleep(0.05)
        data = data[1:]
    os.write(master, data)


def store(address, data):
    for i, value in enumerate(data):
        memory[address + i] = value


def load(address, length):
    return bytes(memory.get(address + i, 0) for i in range(length))


master, slave = pty.openpty()  # the slave end stays open here, so the port can be reopened
tty.setraw(slave)
port = os.ttyname(slave)
link = None
if "--serial" in sys.argv:
    folder = os.environ.get("SAMBA_PORTS", os.path.join(tempfile.gettempdir(), "samba-ports"))
    os.makedirs(folder, exist_ok=True)
    link = os.path.join(folder, sys.argv[sys.argv.index("--serial") + 1])
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(port, link)
signal.signal(signal.SIGTERM, lambda *ignored: sys.exit(0))
print(port, flush=True)

try:
    while True:
        command = next_byte()
        if command not in (b"N", b"w", b"R", b"S", b"W"):
            continue  # bytes that begin no command, such as the wake-up sequence
        text = b""
        byte = next_byte()
        while byte != b"#":
            text += byte
            byte = next_byte()
        try:
            fields = [int(field, 16) for field in text.split(b",") if field]
        except ValueError:
            continue
        if command == b"N":
            answer(b"\n\r")
        elif command == b"w":
            word = int.from_bytes(load(fields[0], 4), "little")
            if fields[0] == FLASH_STATUS:
                word = 0 if "--busy" in sys.argv else 1
            answer(word.to_bytes(4, "little"))
        elif command == b"R":
            answer(load(fields[0], fields[1]))
        elif command == b"S":
            store(fields[0], b"".join(next_byte() for i in range(fields[1])))
        else:
            store(fields[0], fields[1].to_bytes(4, "little"))
finally:
    if link:
        os.remove(link)
