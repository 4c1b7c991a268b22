#!/usr/bin/env python3
"""POS terminal stand-in: sends TvOperate JSON lines to the TV board over TCP, one per line.

Usage: python3 stubs/pos_terminal.py HOST PORT [FILE]   (the lines come from FILE, else stdin)
"""
import socket
import sys


def main():
    host, port = sys.argv[1], int(sys.argv[2])
    source = open(sys.argv[3], encoding="utf-8") if len(sys.argv) > 3 else sys.stdin
    with socket.create_connection((host, port)) as conn, source:
        for line in source:
            if line.strip():
                conn.sendall(line.strip().encode("utf-8") + b"\n")
                print("sent:", line.strip())


if __name__ == "__main__":
    main()
