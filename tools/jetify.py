#!/usr/bin/env python3
"""Build step (see android-resources.sh): points the class files of a library built against the
old Android support library at the AndroidX classes that replaced them, as Android's jetifier does.
Only the support classes that this build's libraries use are mapped.
Usage: jetify.py <folder of class files>"""
import os
import struct
import sys

MAPPING = {
    b"android/support/v7/app/AppCompatDialog": b"androidx/appcompat/app/AppCompatDialog",
    b"android/support/v4/content/ContextCompat": b"androidx/core/content/ContextCompat",
    b"android/support/v4/graphics/drawable/DrawableCompat": b"androidx/core/graphics/drawable/DrawableCompat",
}
# Sizes of the constant pool entries other than Utf8 (tag: bytes after the tag).
SIZES = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}


def jetify(data):
    count = struct.unpack(">H", data[8:10])[0]
    out = bytearray(data[:10])
    pos, index = 10, 1
    while index < count:
        tag = data[pos]
        if tag == 1:
            length = struct.unpack(">H", data[pos + 1:pos + 3])[0]
            text = data[pos + 3:pos + 3 + length]
            for old, new in MAPPING.items():
                text = text.replace(old, new)
            out += bytes([1]) + struct.pack(">H", len(text)) + text
            pos += 3 + length
        else:
            out += data[pos:pos + 1 + SIZES[tag]]
            pos += 1 + SIZES[tag]
        index += 2 if tag in (5, 6) else 1
    return bytes(out + data[pos:])


for folder, _, files in os.walk(sys.argv[1]):
    for name in files:
        if name.endswith(".class"):
            path = os.path.join(folder, name)
            with open(path, "rb") as f:
                data = f.read()
            if b"android/support/" in data:
                with open(path, "wb") as f:
                    f.write(jetify(data))
