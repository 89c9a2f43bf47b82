#!/usr/bin/env python3
"""Stand-in for the LoRa Tester telemetry server (not the real server).

A small working replacement for local runs and tries of the app: it serves every call in
api/ServerApi.java with the same paths, query parameters and JSON field names, and keeps all
state in memory (nothing survives a restart). Devices come from telemetry posts, commands are
queued per target device and handed out once, and there is at most one active paired session.

Elevation is NOT real terrain: it comes from a fixed synthetic terrain function (terrain_m below,
a few smooth hills), and the elevation grid and the nearest-hill search are really computed over
that function.

Run:  python3 stubs/telemetry_server.py --port 8080      (listens on 127.0.0.1)
Then set the app's server (Settings) to http://127.0.0.1:8080
"""
import argparse
import json
import math
import re
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

M_PER_DEG_LAT = 111_320.0
PAIRED_START_DELAY_S = 5.0
MAX_GRID_POINTS = 250_000


class BadRequest(Exception):
    pass


class NotFound(Exception):
    pass


def now():
    return time.time()


def terrain_m(lat, lon):
    """Synthetic terrain height in metres: smooth hills a few hundred metres across."""
    y = lat * M_PER_DEG_LAT
    x = lon * M_PER_DEG_LAT * math.cos(math.radians(lat))
    return (180.0
            + 35.0 * math.sin(y / 610.0) * math.cos(x / 730.0)
            + 12.0 * math.sin((x + y) / 230.0)
            + 6.0 * math.cos((x - 2.0 * y) / 150.0))


def offset(lat, lon, north_m, east_m):
    return (lat + north_m / M_PER_DEG_LAT,
            lon + east_m / (M_PER_DEG_LAT * max(math.cos(math.radians(lat)), 1e-6)))


def haversine_m(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = (math.sin((p2 - p1) / 2) ** 2
         + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2)
    return 2 * 6_371_000.0 * math.asin(min(1.0, math.sqrt(a)))


def meta_text(value):
    """The app reads meta as a JSON string, whichever way it was posted."""
    if value is None or isinstance(value, str):
        return value
    return json.dumps(value, ensure_ascii=False)


def number(value, name, default=None):
    if value is None or value == '':
        if default is None:
            raise BadRequest(f'{name} is required')
        return default
    try:
        result = float(value)
    except (TypeError, ValueError):
        raise BadRequest(f'{name} is not a number')
    if not math.isfinite(result):
        raise BadRequest(f'{name} is not a number')
    return result


def optional_number(body, name):
    value = body.get(name)
    return None if value is None else number(value, name)


class Store:
    def __init__(self):
        self.lock = threading.Lock()
        self.devices = {}
        self.telemetry = []
        self.chat = []
        self.tracks = {}
        self.commands = []
        self.sessions = {}
        self.next_id = {}

    def new_id(self, kind):
        self.next_id[kind] = self.next_id.get(kind, 0) + 1
        return self.next_id[kind]

    # telemetry and devices
    def post_telemetry(self, body, source):
        device_id = body.get('device_id')
        if not device_id:
            raise BadRequest('device_id is required')
        ts = optional_number(body, 'ts') or now()
        row = {
            'id': self.new_id('telemetry'), 'device_id': device_id,
            'lat': optional_number(body, 'lat'), 'lon': optional_number(body, 'lon'), 'ts': ts,
            'rssi': optional_number(body, 'rssi'), 'range_m': optional_number(body, 'range_m'),
            'role': body.get('role'), 'source': source, 'meta': meta_text(body.get('meta')),
        }
        self.telemetry.append(row)
        device = self.devices.setdefault(device_id, {
            'device_id': device_id, 'label': None, 'role': None, 'lat': None, 'lon': None,
            'ts': None, 'rssi': None, 'range_m': None, 'raw_frame': None, 'meta': None,
            'last_seen': 0.0})
        if body.get('device_label'):
            device['label'] = body['device_label']
        for key in ('role', 'lat', 'lon', 'rssi', 'range_m', 'meta'):
            if row[key] is not None:
                device[key] = row[key]
        if body.get('raw_frame') is not None:
            device['raw_frame'] = body['raw_frame']
        device['ts'] = ts
        device['last_seen'] = now()
        return {'ok': True, 'id': row['id']}

    def telemetry_history(self, device_id, limit):
        rows = [r for r in self.telemetry if r['device_id'] == device_id]
        return list(reversed(rows))[:limit]

    # chat
    def post_chat(self, body):
        text = (body.get('text') or '').strip()
        if not body.get('device_id') or not text:
            raise BadRequest('device_id and text are required')
        message = {'id': self.new_id('chat'), 'device_id': body['device_id'], 'text': text,
                   'ts': now()}
        self.chat.append(message)
        return {'ok': True, 'id': message['id'], 'ts': message['ts']}

    # tracks
    def create_track(self, device_id, started_at):
        if not device_id:
            raise BadRequest('device_id is required')
        device = self.devices.get(device_id) or {}
        track = {'id': self.new_id('track'), 'device_id': device_id,
                 'label': device.get('label') or device_id, 'started_at': started_at,
                 'ended_at': None, 'points': []}
        self.tracks[track['id']] = track
        return track

    def track(self, track_id):
        try:
            return self.tracks[int(track_id)]
        except (KeyError, ValueError, TypeError):
            raise NotFound(f'track {track_id} not found')

    @staticmethod
    def add_points(track, points):
        if not isinstance(points, list):
            raise BadRequest('points must be a list')
        for p in points:
            if not isinstance(p, dict):
                raise BadRequest('each point must be an object')
            lat, lon = number(p.get('lat'), 'lat'), number(p.get('lon'), 'lon')
            track['points'].append({
                'lat': lat, 'lon': lon, 'ts': number(p.get('ts'), 'ts', now()),
                'rssi': optional_number(p, 'rssi'), 'role': p.get('role'),
                'meta': meta_text(p.get('meta')), 'altitude_gps': optional_number(p, 'altitude_gps'),
                'elevation_m': round(terrain_m(lat, lon), 1)})

    def sync_track(self, body):
        if body.get('track_id'):
            track = self.track(body['track_id'])
        else:
            track = self.create_track(body.get('device_id'),
                                      number(body.get('started_at'), 'started_at', now()))
        self.add_points(track, body.get('points') or [])
        if body.get('finish'):
            track['ended_at'] = now()
        return {'ok': True, 'track_id': track['id'], 'point_count': len(track['points'])}

    @staticmethod
    def track_info(track):
        return {k: track[k] for k in ('id', 'device_id', 'label', 'started_at', 'ended_at')} | {
            'point_count': len(track['points'])}

    # commands
    def post_command(self, body):
        if not body.get('to_device_id') or not body.get('kind'):
            raise BadRequest('to_device_id and kind are required')
        payload = body.get('payload')
        if payload is not None and not isinstance(payload, dict):
            raise BadRequest('payload must be an object')
        command = {'id': self.new_id('command'), 'from_device_id': body.get('from_device_id'),
                   'to_device_id': body['to_device_id'], 'kind': body['kind'],
                   'payload': payload, 'created_at': now(), 'delivered_at': None}
        self.commands.append(command)
        return {'ok': True, 'id': command['id']}

    def pending_commands(self, device_id, limit):
        out = []
        for c in self.commands:
            if len(out) >= limit:
                break
            if c['to_device_id'] == device_id and c['delivered_at'] is None:
                c['delivered_at'] = now()
                out.append(dict(c))
        return out

    # paired tracks
    def active_session(self):
        for s in self.sessions.values():
            if s['status'] == 'active':
                return s
        return None

    @staticmethod
    def session_view(session):
        return None if session is None else dict(session, server_time=now())

    def start_paired(self, body):
        a, b = body.get('device_a'), body.get('device_b')
        if not a or not b or a == b:
            raise BadRequest('device_a and device_b must name two devices')
        if self.active_session() is not None:
            return 409, {'ok': False, 'error': 'a paired session is already active'}
        created = now()
        session = {'id': self.new_id('session'), 'initiator': body.get('initiator') or a,
                   'device_a': a, 'device_b': b, 'status': 'active', 'created_at': created,
                   'start_at': created + PAIRED_START_DELAY_S, 'ready': False,
                   'track_id_a': None, 'track_id_b': None}
        self.sessions[session['id']] = session
        return 200, {'ok': True, 'session': self.session_view(session)}

    def session(self, session_id):
        try:
            return self.sessions[int(session_id)]
        except (KeyError, ValueError, TypeError):
            raise NotFound(f'session {session_id} not found')

    def ack_paired(self, body):
        session = self.session(body.get('session_id'))
        track_id = int(number(body.get('track_id'), 'track_id'))
        if body.get('device_id') == session['device_a']:
            session['track_id_a'] = track_id
        elif body.get('device_id') == session['device_b']:
            session['track_id_b'] = track_id
        else:
            raise BadRequest('device is not part of this session')
        session['ready'] = session['track_id_a'] is not None and session['track_id_b'] is not None
        return {'ok': True, 'session': self.session_view(session)}

    def cancel_paired(self, body):
        session = (self.session(body['session_id']) if body.get('session_id') is not None
                   else self.active_session())
        if session is None:
            return {'ok': True, 'cancelled': False}
        session['status'] = 'cancelled'
        return {'ok': True, 'cancelled': True, 'session': self.session_view(session)}

    # elevation
    @staticmethod
    def centre(query):
        lat, lon = number(first(query, 'lat'), 'lat'), number(first(query, 'lon'), 'lon')
        radius = number(first(query, 'radius_m'), 'radius_m', 200.0)
        if not (-85 <= lat <= 85 and -180 <= lon <= 180):
            return None, 'coordinates out of range'
        if not 0 < radius <= 20_000:
            return None, 'radius_m must be between 0 and 20000'
        return (lat, lon, radius), None

    def elevation_grid(self, query):
        centre, error = self.centre(query)
        step = number(first(query, 'step_m'), 'step_m', 15.0)
        if error is None and step <= 0:
            error = 'step_m must be positive'
        if error is None and (2 * int(centre[2] // step) + 1) ** 2 > MAX_GRID_POINTS:
            error = 'grid too large for this radius and step'
        if error:
            return {'ok': False, 'error': error}
        lat0, lon0, radius = centre
        base = terrain_m(lat0, lon0)
        n = int(radius // step)
        points = []
        for i in range(-n, n + 1):
            for j in range(-n, n + 1):
                dist = math.hypot(i * step, j * step)
                if dist > radius:
                    continue
                lat, lon = offset(lat0, lon0, i * step, j * step)
                elev = terrain_m(lat, lon)
                points.append({'i': i, 'j': j, 'lat': lat, 'lon': lon, 'dist_m': round(dist, 2),
                               'elevation_m': round(elev, 2), 'delta_m': round(elev - base, 2)})
        deltas = [p['delta_m'] for p in points]
        return {'ok': True, 'center': {'lat': lat0, 'lon': lon0, 'elevation_m': round(base, 2)},
                'radius_m': radius, 'step_m': step, 'min_delta_m': min(deltas),
                'max_delta_m': max(deltas), 'points': points}

    def nearest_hill(self, query):
        centre, error = self.centre(query)
        if error:
            return {'ok': False, 'error': error}
        lat0, lon0, radius = centre
        base = terrain_m(lat0, lon0)
        step = max(10.0, radius / 150.0)
        n = int(radius // step) + 1
        heights = {(i, j): terrain_m(*offset(lat0, lon0, i * step, j * step))
                   for i in range(-n - 1, n + 2) for j in range(-n - 1, n + 2)}
        best, candidates = None, 0
        for i in range(-n, n + 1):
            for j in range(-n, n + 1):
                dist = math.hypot(i * step, j * step)
                h = heights[(i, j)]
                if dist > radius or h <= base:
                    continue
                if any(heights[(i + di, j + dj)] > h
                       for di in (-1, 0, 1) for dj in (-1, 0, 1) if di or dj):
                    continue
                candidates += 1
                if best is None or dist < best[0]:
                    best = (dist, i, j, h)
        centre_view = {'lat': lat0, 'lon': lon0, 'elevation_m': round(base, 2)}
        if best is None:
            return {'ok': False, 'error': 'no hill higher than the centre within the radius',
                    'center': centre_view, 'radius_m': radius, 'candidates': 0}
        dist, i, j, h = best
        lat, lon = offset(lat0, lon0, i * step, j * step)
        return {'ok': True, 'center': centre_view, 'radius_m': radius, 'candidates': candidates,
                'hill': {'lat': lat, 'lon': lon, 'elevation_m': round(h, 2),
                         'dist_m': round(haversine_m(lat0, lon0, lat, lon), 1),
                         'prominence_m': round(h - base, 2), 'is_local_max': True}}


def first(query, name):
    values = query.get(name)
    return values[0] if values else None


def required(query, name):
    value = first(query, name)
    if not value:
        raise BadRequest(f'{name} is required')
    return value


def limit_of(query, default):
    return max(1, min(1000, int(number(first(query, 'limit'), 'limit', default))))


STORE = Store()


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):
        if not self.server.quiet:
            super().log_message(fmt, *args)

    def reply(self, status, value):
        data = json.dumps(value, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get('Content-Length') or 0)
        if not length:
            return {}
        try:
            value = json.loads(self.rfile.read(length).decode('utf-8'))
        except ValueError:
            raise BadRequest('body is not JSON')
        if not isinstance(value, dict):
            raise BadRequest('body must be a JSON object')
        return value

    def do_GET(self):
        self.dispatch('GET')

    def do_POST(self):
        self.dispatch('POST')

    def dispatch(self, method):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        try:
            body = self.body() if method == 'POST' else {}
            with STORE.lock:
                status, value = self.route(method, url.path.rstrip('/'), query, body)
        except BadRequest as e:
            status, value = 400, {'ok': False, 'error': str(e)}
        except NotFound as e:
            status, value = 404, {'ok': False, 'error': str(e)}
        self.reply(status, value)

    def route(self, method, path, query, body):
        s = STORE
        if method == 'GET':
            if path == '/api/health':
                return 200, {'ok': True, 'server_time': now(), 'devices': len(s.devices),
                             'server': 'telemetry stand-in'}
            if path == '/api/devices':
                return 200, sorted(s.devices.values(), key=lambda d: d['device_id'])
            if path == '/api/telemetry':
                return 200, s.telemetry_history(required(query, 'device_id'), limit_of(query, 50))
            if path == '/api/chat':
                since = number(first(query, 'since'), 'since', 0.0)
                return 200, [m for m in s.chat if m['ts'] > since]
            if path == '/api/tracks':
                device_id = first(query, 'device_id')
                tracks = [t for t in s.tracks.values() if not device_id or t['device_id'] == device_id]
                tracks.sort(key=lambda t: t['id'], reverse=True)
                return 200, [s.track_info(t) for t in tracks[:limit_of(query, 50)]]
            m = re.fullmatch(r'/api/tracks/(\d+)', path)
            if m:
                return 200, dict(s.track(m.group(1)))
            if path == '/api/commands/pending':
                return 200, s.pending_commands(required(query, 'device_id'), limit_of(query, 20))
            if path == '/api/paired-tracks/active':
                return 200, {'session': s.session_view(s.active_session())}
            if path == '/api/elevation/grid':
                return 200, s.elevation_grid(query)
            if path == '/api/elevation/nearest-hill':
                return 200, s.nearest_hill(query)
        else:
            if path == '/api/telemetry':
                source = 'android' if self.headers.get('X-Lora-Client') == 'android' else 'api'
                return 200, s.post_telemetry(body, source)
            if path == '/api/chat':
                return 200, s.post_chat(body)
            if path == '/api/tracks/start':
                return 200, {'ok': True, 'track_id': s.create_track(body.get('device_id'), now())['id']}
            if path == '/api/tracks/sync':
                return 200, s.sync_track(body)
            m = re.fullmatch(r'/api/tracks/(\d+)/(points|finish)', path)
            if m:
                track = s.track(m.group(1))
                if m.group(2) == 'points':
                    s.add_points(track, body.get('points') or [])
                else:
                    track['ended_at'] = now()
                return 200, {'ok': True, 'track_id': track['id'], 'point_count': len(track['points'])}
            if path == '/api/commands':
                return 200, s.post_command(body)
            if path == '/api/paired-tracks/start':
                return s.start_paired(body)
            if path == '/api/paired-tracks/ack':
                return 200, s.ack_paired(body)
            if path == '/api/paired-tracks/cancel':
                return 200, s.cancel_paired(body)
        raise NotFound(f'no route for {method} {path}')


def main():
    parser = argparse.ArgumentParser(description=__doc__.split('\n')[0])
    parser.add_argument('--host', default='127.0.0.1')
    parser.add_argument('--port', type=int, default=8080)
    parser.add_argument('--quiet', action='store_true', help='do not log each request')
    args = parser.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.quiet = args.quiet
    print(f'telemetry stand-in on http://{args.host}:{server.server_port}', flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
