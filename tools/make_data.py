#!/usr/bin/env python3
"""Writes the MIDlet's data files from Debian's gnubg and gnubg-data packages.

src/main/resources/contact/nn and race/nn: the first two nets of gnubg.wd, as big-endian
ints: cInput, cHidden, cOutput, betaHidden, betaOutput, then the hidden weights (input-major,
as gnubg stores them), the output weights, the hidden and the output thresholds; every real
number in fixed point with 16 fractional bits (NeuralNet shifts them to 22 bits).
src/main/resources/data/equities: the pre-Crawford table of mec26.xml as big-endian shorts:
rows, columns, then each entry in thousandths.
"""
import os
import re
import struct

WEIGHTS = '/usr/lib/gnubg/gnubg.wd'
MET = '/usr/share/gnubg/met/mec26.xml'
OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def fixed(value):
    return int(round(value * 65536))


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def nets():
    data = open(WEIGHTS, 'rb').read()
    offset = 8  # two header floats
    for name in ('contact/nn', 'race/nn'):
        c_input, c_hidden, c_output, _ = struct.unpack_from('<4i', data, offset)
        betas = struct.unpack_from('<2f', data, offset + 16)
        offset += 24
        count = c_input * c_hidden + c_output * c_hidden + c_hidden + c_output
        weights = struct.unpack_from('<%df' % count, data, offset)
        offset += 4 * count
        values = [c_input, c_hidden, c_output] + [fixed(v) for v in betas + weights]
        write(name, struct.pack('>%di' % len(values), *values))


def equities():
    text = open(MET).read()
    table = text.split('<pre-crawford-table')[1].split('</pre-crawford-table>')[0]
    rows = [[int(round(float(v) * 1000)) for v in re.findall(r'<me>\s*([0-9.]+)\s*</me>', row)]
            for row in table.split('<row>')[1:]]
    flat = [len(rows), len(rows[0])] + [v for row in rows for v in row]
    write('data/equities', struct.pack('>%dh' % len(flat), *flat))


nets()
equities()
