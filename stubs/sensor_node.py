#!/usr/bin/env python3
# Stand-in for the sensor node's radio on the serial port (a device: not rebuilt).
# It runs COMMAND under `unshare -m` with a pseudo-terminal bind-mounted over /dev/ttyS0,
# sends it the frames of FRAMES one line at a time and prints, in hex, what COMMAND writes back.
# Usage (as root): python3 stubs/sensor_node.py FRAMES -- COMMAND...
# A line is one frame, as text with Python-style \xNN escapes for bytes; a line
# `camera SERIAL NAME PATH` sends the file PATH as one camera transfer.
import os
import signal
import subprocess
import sys
import threading
import time
import tty

START_WAIT = 6      # seconds for the program to start
FRAME_GAP = 1.5     # seconds between frames: more than a poll, so that reads stay apart
ACK_WAIT = 3        # seconds to wait for the answer to a camera packet

answered = threading.Event()


def read_answers(master):
    while True:
        try:
            data = os.read(master, 1024)
        except OSError:
            return
        if not data:
            return
        print('<- ' + ' '.join('%02x' % b for b in data), flush=True)
        answered.set()


def send(master, data, wait_answer=False):
    answered.clear()
    os.write(master, data)
    if wait_answer:
        answered.wait(ACK_WAIT)
        time.sleep(0.1)


def send_camera(master, serial, name, path):
    with open(path, 'rb') as f:
        data = f.read()
    packages = [data[i:i + 64].ljust(64, b'\0') for i in range(0, len(data), 64)]
    send(master, b'<=>d' + ('%s#%s#%d#' % (serial, name, len(packages))).encode('latin-1'), True)
    for pos, package in enumerate(packages):
        send(master, b'<=>f' + bytes([pos & 0xFF, pos & 0xFF, pos >> 8]) + package, True)
    send(master, b'<=>h' + bytes([len(packages) & 0xFF, 0x04]), True)


def main():
    if len(sys.argv) < 4 or sys.argv[2] != '--':
        sys.exit('usage: sensor_node.py FRAMES -- COMMAND...')
    with open(sys.argv[1], encoding='latin-1') as f:
        lines = [l.rstrip('\r\n') for l in f if l.strip()]
    master, slave = os.openpty()
    tty.setraw(slave)
    program = subprocess.Popen(['unshare', '-m', 'sh', '-c', 'mount --bind "$0" /dev/ttyS0 && exec "$@"',
                                os.ttyname(slave)] + sys.argv[3:], start_new_session=True)
    threading.Thread(target=read_answers, args=(master,), daemon=True).start()
    time.sleep(START_WAIT)
    for line in lines:
        print('-> ' + line, flush=True)
        words = line.split(' ')
        if words[0] == 'camera' and len(words) == 4:
            send_camera(master, *words[1:])
        else:
            send(master, line.encode('latin-1').decode('unicode_escape').encode('latin-1'))
        time.sleep(FRAME_GAP)
    time.sleep(2)
    os.killpg(program.pid, signal.SIGTERM)
    program.wait()


if __name__ == '__main__':
    main()
