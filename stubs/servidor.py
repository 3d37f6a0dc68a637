#!/usr/bin/env python3
"""Stand-in del servidor de clase de Enfoque, para probar la app en esta máquina (no es el servidor real).

Uso: python3 stubs/servidor.py PUERTO [clases.json]
Escucha en 127.0.0.1:PUERTO. POST api.php recibe JSON con "accion" (unirse, estado_alumno, aviso);
GET version.json entrega el version.json que está junto al archivo de clases.
El archivo de clases lo edita quien hace de docente mientras corre (se relee en cada pedido):
  {"123456": {"clase": "Matemática 2°B", "hasta": "13:30", "lista": {"Ana Pérez": "p"}}}
lista: "p" asistió, "t" atraso, "a" ausente. Los avisos del alumno se imprimen aquí.
Los alumnos inscritos se guardan solo en memoria.
"""
import datetime
import json
import os
import sys
import uuid
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urlparse

PUERTO = int(sys.argv[1])
DATOS = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), 'clases.json'))
alumnos = {}   # id -> {"codigo": ..., "nombre": ...}


def clases():
    with open(DATOS, encoding='utf-8') as f:
        return json.load(f)


def fin(hasta):
    """Hora de fin de hoy (HH:MM) en milisegundos desde 1970; 0 si la clase no tiene hora de fin."""
    if not hasta:
        return 0
    h, m = map(int, hasta.split(':'))
    return int(datetime.datetime.combine(datetime.date.today(), datetime.time(h, m)).timestamp() * 1000)


def responder(pedido):
    accion = pedido.get('accion')
    if accion == 'unirse':
        clase = clases().get(pedido.get('codigo', ''))
        if clase is None:
            return 404, {'error': 'No existe una clase con ese código. Revísalo con tu docente.'}
        id_ = uuid.uuid4().hex[:12]
        alumnos[id_] = {'codigo': pedido['codigo'], 'nombre': pedido['nombre']}
        return 200, {'codigo': pedido['codigo'], 'id': id_, 'nombre': pedido['nombre'], 'clase': clase['clase']}
    alumno = alumnos.get(pedido.get('id', ''))
    clase = clases().get(alumno['codigo']) if alumno else None
    if clase is None:
        return 404, {'error': 'No estás inscrito en esta clase. Vuelve a unirte con el código.'}
    if accion == 'estado_alumno':
        return 200, {'clase': clase['clase'], 'estado': clase.get('lista', {}).get(alumno['nombre'], ''),
                     'hasta': clase.get('hasta', ''), 'fin': fin(clase.get('hasta'))}
    if accion == 'aviso':
        print('AVISO %s: %s (%s)' % (clase['clase'], alumno['nombre'], pedido.get('motivo')), flush=True)
        return 200, {'ok': True}
    return 400, {'error': 'Acción desconocida.'}


class Manejador(BaseHTTPRequestHandler):
    def enviar(self, codigo, cuerpo):
        self.send_response(codigo)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(cuerpo)))
        self.end_headers()
        self.wfile.write(cuerpo)

    def do_POST(self):
        if urlparse(self.path).path.endswith('/api.php'):
            cuerpo = self.rfile.read(int(self.headers.get('Content-Length', 0)))
            try:
                codigo, resp = responder(json.loads(cuerpo))
            except (ValueError, KeyError, AttributeError):
                codigo, resp = 400, {'error': 'Pedido inválido.'}
            self.enviar(codigo, json.dumps(resp, ensure_ascii=False).encode('utf-8'))
        else:
            self.enviar(404, b'{"error": "No encontrado."}')

    def do_GET(self):
        ruta = os.path.join(os.path.dirname(DATOS), 'version.json')
        if urlparse(self.path).path.endswith('/version.json') and os.path.exists(ruta):
            with open(ruta, 'rb') as f:
                self.enviar(200, f.read())
        else:
            self.enviar(404, b'{"error": "No encontrado."}')


if __name__ == '__main__':
    servidor = HTTPServer(('127.0.0.1', PUERTO), Manejador)
    print('Servidor de clase en http://127.0.0.1:%d/api.php (datos: %s)' % (PUERTO, DATOS), flush=True)
    servidor.serve_forever()
