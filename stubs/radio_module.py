#!/usr/bin/env python3
"""Stand-in for a LoRa radio module's text console (not a real radio).

A plain replacement for the device that the app reads over TCP (telnet/TelnetClient). While in the
TX role it prints a SEND block about once a second, in the RX role a RECEIVE block, each ended by
the screen clear ESC [2J and carrying the labels that StatsExtractor reads. The time on air is
the standard LoRa airtime formula over the current settings; reception (RSSI, SNR, lost packets)
is simulated from the power and spreading factor, since no second radio is there.

It reads the lines that AtCommands and RadioMacroBuilder send (S, AT, AT+FQ=, AT+PW=, AT+SF=,
AT+BW=, AT+CR=, AT+PL=, AT+TM=, AT+TX, AT+RX, AT+H, AT+STATUS, AT+RESET), answers each with OK,
the value, or ERROR, and the next blocks show what changed. S stops the blocks until the next
role command (AT+TX or AT+RX).

Run:  python3 stubs/radio_module.py --port 2727 --role TX     (listens on 127.0.0.1)
Then set the app's radio host and port (Settings) to 127.0.0.1 and 2727 and turn telnet on.
"""
import argparse
import math
import random
import socketserver
import threading
import time

CLEAR = '\x1b[2J'
BW_KHZ = ['7.81', '10.42', '15.63', '20.83', '31.25', '41.67', '62.5', '125', '250', '500']
CODE_RATES = ['4/5', '4/6', '4/7', '4/8']
HELP = ['S stop output', 'AT check', 'AT+FQ=<Hz> frequency', 'AT+PW=<dBm> power -9..22',
        'AT+SF=<5..12> spreading factor', 'AT+BW=<kHz> bandwidth ' + ' '.join(BW_KHZ),
        'AT+CR=<4/5..4/8> code rate', 'AT+PL=<1..65535> preamble length',
        'AT+TM=<0..60000 ms> TX timeout', 'AT+TX transmit role', 'AT+RX receive role',
        'AT+STATUS settings', 'AT+RESET defaults', 'AT+H this help']


def int_in(value, low, high):
    number = int(value)
    if not low <= number <= high:
        raise ValueError(value)
    return number


class Module:
    """The module's settings and counters, shared by every console connection."""

    def __init__(self, role, interval_s):
        self.lock = threading.Lock()
        self.start_role = role
        self.interval_s = interval_s
        self.reset()

    def reset(self):
        self.role = self.start_role
        self.running = True
        self.frequency_hz = 433_000_000
        self.power_dbm = 22
        self.sf = 7
        self.bw = '125'
        self.code_rate = '4/5'
        self.preamble = 8
        self.timeout_ms = 3000
        self.packet = 0
        self.received = 0
        self.errors = 0
        self.crc_errors = 0
        self.rssi = -70.0

    def payload(self):
        return f'LoRa #{self.packet:06d}'

    def low_data_rate(self):
        return (2 ** self.sf) / float(self.bw) > 16.0

    def on_air_ms(self):
        """Semtech time-on-air for an explicit-header packet with CRC on."""
        bw_hz = float(self.bw) * 1000.0
        t_sym = (2 ** self.sf) / bw_hz
        de = 1 if self.low_data_rate() else 0
        cr = int(self.code_rate.split('/')[1]) - 4
        length = len(self.payload())
        num = 8 * length - 4 * self.sf + 28 + 16
        symbols = 8 + max(math.ceil(num / (4.0 * (self.sf - 2 * de))) * (cr + 4), 0)
        return ((self.preamble + 4.25) + symbols) * t_sym * 1000.0

    def settings(self):
        return [
            f'Frequency:         {self.frequency_hz} Hz',
            f'Spreading Factor:  {self.sf}',
            f'Bandwidth:         {self.bw} kHz',
            f'Code Rate:         {self.code_rate}',
            f'Preamble Length:   {self.preamble}',
            f'Low Data Rate Opt: {"On" if self.low_data_rate() else "Off"}',
            'CRC:               On',
            f'Payload length:    {len(self.payload())}',
        ]

    def next_block(self):
        """The next block to print, or None while stopped."""
        with self.lock:
            if not self.running:
                return None
            self.packet += 1
            if self.role == 'TX':
                lines = ['SEND', f'Power:             {self.power_dbm} dBm'] + self.settings() + [
                    f'TX Timeout:        {self.timeout_ms} ms',
                    f'On Air Time:       {self.on_air_ms():.2f} ms',
                    f'Packet Number:     {self.packet}',
                    f'TX Speed:          {1.0 / self.interval_s:.2f} pkt/s',
                    f'Payload:           {self.payload()}']
            else:
                lines = ['RECEIVE'] + self.settings() + self.receive_lines()
            return '\r\n'.join(lines) + '\r\n' + CLEAR

    def receive_lines(self):
        # The link budget grows with power and spreading factor; RSSI wanders around it.
        target = -110.0 + self.power_dbm + 2.5 * (self.sf - 7)
        self.rssi += 0.3 * (target - self.rssi) + random.uniform(-2.0, 2.0)
        snr = max(-20.0, min(12.0, (self.rssi + 100.0) / 2.0 + random.uniform(-1.0, 1.0)))
        demod_floor = -7.5 - 2.5 * (self.sf - 6)
        lost = snr < demod_floor or random.random() < 0.03
        if lost:
            self.errors += 1
            if random.random() < 0.5:
                self.crc_errors += 1
        else:
            self.received += 1
        per = 100.0 * self.errors / self.packet
        quality = max(0.0, min(100.0, (100.0 - per) * min(1.0, (snr - demod_floor) / 10.0 + 0.5)))
        return [
            f'RSSI:              {self.rssi:.0f} dBm',
            f'SNR:               {snr:.1f} dB',
            f'Packet Number:     {self.received}',
            f'Packet Receive:    {self.received}',
            f'Packet Total:      {self.packet}',
            f'Packet Error:      {self.errors}',
            f'CRC Error:         {self.crc_errors}',
            f'Preamble Detected: {self.packet}',
            f'Header Valid:      {self.packet - self.crc_errors}',
            f'PER:               {per:.2f} %',
            f'RX Quality:        {quality:.1f} %',
            f'RX Speed:          {self.received / max(self.packet, 1) / self.interval_s:.2f} pkt/s',
            f'Payload:           {self.payload()}',
        ]

    def command(self, line):
        """Runs one console line and returns the reply lines (no colons, so no block reads them)."""
        text = line.strip()
        if not text:
            return []
        upper = text.upper()
        with self.lock:
            if upper == 'S':
                self.running = False
                return ['OK']
            if upper == 'AT':
                return ['OK']
            if upper in ('AT+TX', 'AT+RX'):
                self.role = upper[3:]
                self.running = True
                return ['OK']
            if upper == 'AT+H':
                return HELP
            if upper == 'AT+STATUS':
                return [f'ROLE={self.role} RUN={int(self.running)} FQ={self.frequency_hz} '
                        f'PW={self.power_dbm} SF={self.sf} BW={self.bw} CR={self.code_rate} '
                        f'PL={self.preamble} TM={self.timeout_ms}']
            if upper == 'AT+RESET':
                self.reset()
                return ['OK']
            if '=' not in upper or not upper.startswith('AT+'):
                return ['ERROR unknown command']
            name, value = upper[3:].split('=', 1)
            try:
                if name == 'FQ':
                    self.frequency_hz = int_in(value, 137_000_000, 1_020_000_000)
                elif name == 'PW':
                    self.power_dbm = int_in(value, -9, 22)
                elif name == 'SF':
                    self.sf = int_in(value, 5, 12)
                elif name == 'BW':
                    if value not in BW_KHZ:
                        raise ValueError(value)
                    self.bw = value
                elif name == 'CR':
                    if value not in CODE_RATES:
                        raise ValueError(value)
                    self.code_rate = value
                elif name == 'PL':
                    self.preamble = int_in(value, 1, 65535)
                elif name == 'TM':
                    self.timeout_ms = int_in(value, 0, 60000)
                else:
                    return ['ERROR unknown command']
            except ValueError:
                return ['ERROR bad value']
            return ['OK']


class Console(socketserver.BaseRequestHandler):
    def handle(self):
        module = self.server.module
        closed = threading.Event()
        send_lock = threading.Lock()

        def send(text):
            with send_lock:
                self.request.sendall(text.encode('utf-8'))

        def printer():
            while not closed.wait(module.interval_s):
                block = module.next_block()
                if block:
                    try:
                        send(block)
                    except OSError:
                        closed.set()

        threading.Thread(target=printer, daemon=True).start()
        pending = b''
        try:
            while not closed.is_set():
                data = self.request.recv(1024)
                if not data:
                    break
                pending += data
                while b'\n' in pending:
                    raw, pending = pending.split(b'\n', 1)
                    reply = module.command(raw.decode('utf-8', 'replace'))
                    if reply:
                        send('\r\n'.join(reply) + '\r\n')
        except OSError:
            pass
        finally:
            closed.set()


class Server(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


def main():
    parser = argparse.ArgumentParser(description=__doc__.split('\n')[0])
    parser.add_argument('--host', default='127.0.0.1')
    parser.add_argument('--port', type=int, default=2727)
    parser.add_argument('--role', choices=['TX', 'RX'], default='TX')
    parser.add_argument('--interval', type=float, default=1.0, help='seconds between blocks')
    args = parser.parse_args()
    server = Server((args.host, args.port), Console)
    server.module = Module(args.role, args.interval)
    print(f'radio module stand-in ({args.role}) on {args.host}:{server.server_address[1]}', flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
