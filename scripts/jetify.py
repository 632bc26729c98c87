#!/usr/bin/env python3
"""Rewrites the support-library class names in the given class files to their AndroidX names (what Android's
jetifier does), for the one served AAR built on the support library (uCrop 2.2.0). Only constant-pool strings change."""
import struct
import sys

MOVES = [(b'android/support/annotation/', b'androidx/annotation/'),
         (b'android/support/v4/app/Fragment', b'androidx/fragment/app/Fragment'),
         (b'android/support/v4/content/ContextCompat', b'androidx/core/content/ContextCompat'),
         (b'android/support/v7/app/', b'androidx/appcompat/app/'),
         (b'android/support/v7/widget/Toolbar', b'androidx/appcompat/widget/Toolbar')]
SIZES = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}

for path in sys.argv[1:]:
    data = open(path, 'rb').read()
    out, i = bytearray(data[:10]), 10
    count, k = struct.unpack('>H', data[8:10])[0], 1
    while k < count:
        tag = data[i]
        if tag == 1:
            n = struct.unpack('>H', data[i + 1:i + 3])[0]
            text = data[i + 3:i + 3 + n]
            for old, new in MOVES:
                text = text.replace(old, new)
            out += bytes([1]) + struct.pack('>H', len(text)) + text
            i += 3 + n
        else:
            out += data[i:i + 1 + SIZES[tag]]
            i += 1 + SIZES[tag]
            k += tag in (5, 6)   # a long or double takes two slots
        k += 1
    open(path, 'wb').write(bytes(out + data[i:]))
