#!/bin/sh
# Makes the sample frames of CompressionTest with Debian's dcmtk (dump2dcm, dcmcjpeg, dcmcrle):
#   mono16.dcm       24x20 MONOCHROME2, 16 bits, uncompressed (Explicit VR Little Endian)
#   mono16-jpll.dcm  the same image, JPEG Lossless SV1 (dcmcjpeg default)
#   mono16-rle.dcm   the same image, RLE Lossless
#   gray8.dcm / gray8-jpeg.dcm  24x20 MONOCHROME2, 8 bits, uncompressed and JPEG Baseline
# Run in this folder: sh make-frames.sh
set -e
tmp=$(mktemp -d)
# pixels: a ramp, flat runs (RLE repeats), and jumps from 0 to 65535 (largest JPEG differences)
python3 - "$tmp" <<'PY'
import struct, sys
w, h = 24, 20
v16, v8 = [], []
for y in range(h):
    for x in range(w):
        if y < 6:
            v = (x * 997 + y * 131) % 65536
        elif y < 12:
            v = 4000 if x < 16 else 12
        else:
            v = 65535 if (x + y) % 2 else 0
        v16.append(v)
        v8.append((x * 10 + y * 3) % 256)
open(sys.argv[1] + '/p16.raw', 'wb').write(struct.pack('<%dH' % len(v16), *v16))
open(sys.argv[1] + '/p8.raw', 'wb').write(bytes(v8))
PY
for bits in 16 8; do
  if [ $bits = 16 ]; then vr=OW; out=mono16.dcm; else vr=OB; out=gray8.dcm; fi
  cat > "$tmp/d$bits.txt" <<DUMP
(0002,0001) OB 00\01
(0002,0002) UI =SecondaryCaptureImageStorage
(0002,0003) UI [1.2.826.0.1.3680043.2.1143.9.$bits]
(0002,0010) UI =LittleEndianExplicit
(0008,0016) UI =SecondaryCaptureImageStorage
(0008,0018) UI [1.2.826.0.1.3680043.2.1143.9.$bits]
(0008,0060) CS [OT]
(0010,0010) PN [Test^Frames]
(0020,000d) UI [1.2.826.0.1.3680043.2.1143.9.1]
(0020,000e) UI [1.2.826.0.1.3680043.2.1143.9.2]
(0028,0002) US 1
(0028,0004) CS [MONOCHROME2]
(0028,0010) US 20
(0028,0011) US 24
(0028,0100) US $bits
(0028,0101) US $bits
(0028,0102) US $((bits - 1))
(0028,0103) US 0
(7fe0,0010) $vr =$tmp/p$bits.raw
DUMP
  dump2dcm --write-xfer-little "$tmp/d$bits.txt" $out
done
dcmcjpeg mono16.dcm mono16-jpll.dcm
dcmcrle mono16.dcm mono16-rle.dcm
dcmcjpeg --encode-baseline gray8.dcm gray8-jpeg.dcm
rm -rf "$tmp"
