#!/usr/bin/env bash
# Sample CD: stands in for the CD drive the viewer reads (REPOSITORY_PATH points at this folder).
# Makes a DICOMDIR and a few small synthetic images with Debian's dcmtk (dump2dcm, dcmcjpeg,
# dcmmkdir) and python3 for the pixel values:
#   patient DOE^JANE (MV0001), exam 1 "CT PET FUSION" of 2021-03-14:
#     series 1 CT, 8 axial slices 64x64, 16-bit signed, 5 mm apart, with the private mid scan time
#              (0019,1024) 1.5 s apart (the time axis of MIROI graphs)
#     series 2 PT, 8 slices on the same frame of reference and positions (for fusion), with a
#              radiopharmaceutical information sequence
#     series 3 CT, 4 slices compressed JPEG lossless (process 14, SV1)
#     series 4 SR, one Basic Text SR report (findings as text, number and code; no pixels)
#     series 5 CT, 4 coronal slices 64x64 10 mm apart through the axial slices (cross-reference lines)
#   the same patient's exam 2 "CT CHEST BASELINE" of 2020-02-10 (next/previous exam):
#     series 1 CT, 3 axial slices 64x64 as series 1 of exam 1
#   patient ROE^RICHARD (MV0002), exam 7 "MR HEAD" of 2022-11-02:
#     series 1 MR, 6 slices 64x64, 16-bit unsigned
#     series 2 XA, one multi-frame image of 8 frames 64x64, 8-bit (cine)
# Pixel values are formulas of (frame, row, column) written in python3 below; the tests compute
# the same formulas. Run from anywhere: bash stubs/cd/make-cd.sh (rewrites DICOM/ and DICOMDIR).
set -euo pipefail
cd "$(dirname "$0")"
rm -rf DICOM DICOMDIR
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

python3 - "$work" <<'PY'
import os, struct, sys
work = sys.argv[1]
ROOT = "2.25.2714"            # UUID-derived root (2.25) for the sample's UIDs
W = H = 64

def ct(z, r, c):              # stored value; HU = stored - 1024
    d2 = (r - 31.5) ** 2 + (c - 31.5) ** 2
    if d2 > 28 ** 2:
        return 24             # air, -1000 HU
    v = 1064 + (r * 3 + c * 5 + z * 7) % 40   # soft tissue about 40..80 HU
    if d2 < (6 + z) ** 2:
        v = 1424 + z * 10    # bright core
    return v

def pt(z, r, c):
    d2 = (r - 24) ** 2 + (c - 40) ** 2 + ((z - 3.5) * 4) ** 2
    return max(0, int(3000 - d2 * 12)) + (r + c) % 7

def mr(z, r, c):
    d2 = (r - 31.5) ** 2 + (c - 31.5) ** 2
    return 0 if d2 > 30 ** 2 else 200 + (r * 11 + c * 13 + z * 17) % 600

def xa(f, r, c):
    return (r * 2 + c + f * 16) % 256

def raw16(fn, vals, signed):
    with open(fn, "wb") as o:
        o.write(struct.pack("<%d%s" % (len(vals), "h" if signed else "H"), *vals))

def raw8(fn, vals):
    with open(fn, "wb") as o:
        o.write(bytes(vals))

PATIENTS = {
    1: ("DOE^JANE", "MV0001", "19600101", "F"),
    2: ("ROE^RICHARD", "MV0002", "19751224", "M"),
}
STUDIES = {
    1: (1, ROOT + ".1", "1", "20210314", "101500", "CT PET FUSION", "ACC1001"),
    2: (2, ROOT + ".2", "7", "20221102", "083000", "MR HEAD", "ACC2007"),
    3: (1, ROOT + ".3", "2", "20200210", "094500", "CT CHEST BASELINE", "ACC1002"),
}
FOR1 = ROOT + ".9.1"
FOR2 = ROOT + ".9.2"
FOR3 = ROOT + ".9.3"

def common(p, s):
    name, pid, dob, sex = PATIENTS[p]
    _, suid, sid, sdate, stime, sdesc, acc = STUDIES[s]
    return [
        "(0008,0005) CS [ISO_IR 100]",
        "(0008,0020) DA [%s]" % sdate, "(0008,0030) TM [%s]" % stime,
        "(0008,0050) SH [%s]" % acc, "(0008,0070) LO [SAMPLE]",
        "(0008,0090) PN [HOUSE^GREGORY]",
        "(0008,1030) LO [%s]" % sdesc,
        "(0010,0010) PN [%s]" % name, "(0010,0020) LO [%s]" % pid,
        "(0010,0030) DA [%s]" % dob, "(0010,0040) CS [%s]" % sex,
        "(0020,000d) UI [%s]" % suid, "(0020,0010) SH [%s]" % sid,
    ]

def write(path, lines):
    with open(path, "w") as o:
        o.write("\n".join(lines) + "\n")

def series(p, s, sernum, modality, sop, desc, n, fn, signed, extra, frame_of_ref, date, coronal=False, times=None):
    suid = STUDIES[s][1]
    seuid = "%s.%d.%d" % (suid, sernum, 0)
    for i in range(n):
        vals = [fn(i, r, c) for r in range(H) for c in range(W)]
        rawf = os.path.join(work, "p%ds%d_%d.raw" % (s, sernum, i))
        raw16(rawf, vals, signed)
        lines = common(p, s) + [
            "(0002,0002) UI [%s]" % sop,
            "(0002,0003) UI [%s.%d.%d.%d]" % (suid, sernum, 1, i + 1),
            "(0002,0010) UI [1.2.840.10008.1.2.1]",
            "(0008,0008) CS [ORIGINAL\\PRIMARY\\AXIAL]",
            "(0008,0016) UI [%s]" % sop,
            "(0008,0018) UI [%s.%d.%d.%d]" % (suid, sernum, 1, i + 1),
            "(0008,0021) DA [%s]" % date, "(0008,0031) TM [1020%02d]" % sernum,
            "(0008,0060) CS [%s]" % modality,
            "(0008,103e) LO [%s]" % desc,
            "(0018,0050) DS [5]",
            "(0020,000e) UI [%s]" % seuid,
            "(0020,0011) IS [%d]" % sernum,
            "(0020,0013) IS [%d]" % (i + 1),
            ("(0020,0032) DS [-126\\%d\\0]" % (i * 10 - 20)) if coronal else
            "(0020,0032) DS [-126\\-126\\%d]" % (-i * 5),
            "(0020,0037) DS [1\\0\\0\\0\\0\\-1]" if coronal else "(0020,0037) DS [1\\0\\0\\0\\1\\0]",
            "(0020,0052) UI [%s]" % frame_of_ref,
            "(0020,1041) DS [%d]" % ((i * 10 - 20) if coronal else -i * 5),
            "(0028,0002) US 1",
            "(0028,0004) CS [MONOCHROME2]",
            "(0028,0010) US %d" % H, "(0028,0011) US %d" % W,
            "(0028,0030) DS [4\\4]",
            "(0028,0100) US 16", "(0028,0101) US 16", "(0028,0102) US 15",
            "(0028,0103) US %d" % (1 if signed else 0),
        ] + extra + ([] if times is None else ["(0019,0010) LO [GEMS_ACQU_01]", "(0019,1024) DS [%g]" % times[i]]
        ) + ["(7fe0,0010) OW =%s" % rawf]
        write(os.path.join(work, "p%ds%d_%d.dump" % (s, sernum, i)), lines)

CT = "1.2.840.10008.5.1.4.1.1.2"
PT = "1.2.840.10008.5.1.4.1.1.128"
MR = "1.2.840.10008.5.1.4.1.1.4"
XA = "1.2.840.10008.5.1.4.1.1.12.1"
ct_extra = ["(0018,0060) DS [120]", "(0028,1050) DS [40]", "(0028,1051) DS [400]",
            "(0028,1052) DS [-1024]", "(0028,1053) DS [1]", "(0028,1054) LO [HU]"]
series(1, 1, 1, "CT", CT, "CHEST AXIAL", 8, ct, True, ct_extra, FOR1, "20210314", times=[1.5 * i for i in range(8)])
series(1, 1, 2, "PT", PT, "PET WB AC", 8, pt, False,
       ["(0028,0051) CS [ATTN\\DECY]", "(0028,1052) DS [0]", "(0028,1053) DS [0.5]",
        "(0054,1000) CS [STATIC\\IMAGE]", "(0054,1001) CS [BQML]", "(0054,1002) CS [EMISSION]",
        "(0054,1102) CS [START]", "(0054,0081) US 8", "(0054,1330) US 1",
        "(0054,0016) SQ (Sequence with undefined length #=1)",
        "(fffe,e000) na (Item with undefined length #=4)",
        "(0018,0031) LO [FDG -- fluorodeoxyglucose]", "(0018,1072) TM [093000]",
        "(0018,1074) DS [370000000]", "(0018,1075) DS [6586.2]",
        "(fffe,e00d) na (ItemDelimitationItem)",
        "(fffe,e0dd) na (SequenceDelimitationItem)"], FOR1, "20210314")
series(1, 1, 3, "CT", CT, "CHEST JPEG LOSSLESS", 4, ct, True, ct_extra, FOR1, "20210314")
series(1, 1, 5, "CT", CT, "CHEST CORONAL", 4, ct, True, ct_extra, FOR1, "20210314", coronal=True)
series(1, 3, 1, "CT", CT, "CHEST BASELINE", 3, ct, True, ct_extra, FOR3, "20200210")
series(2, 2, 1, "MR", MR, "T1 AXIAL", 6, mr, False,
       ["(0018,0020) CS [SE]", "(0018,0080) DS [500]", "(0018,0081) DS [15]",
        "(0018,0087) DS [1.5]", "(0028,1050) DS [500]", "(0028,1051) DS [1000]"], FOR2, "20221102")

# XA multi-frame, 8 frames, 8-bit
suid = STUDIES[2][1]
vals = [xa(f, r, c) for f in range(8) for r in range(H) for c in range(W)]
rawf = os.path.join(work, "xa.raw")
raw8(rawf, vals)
lines = common(2, 2) + [
    "(0002,0002) UI [%s]" % XA, "(0002,0003) UI [%s.2.1.1]" % suid,
    "(0002,0010) UI [1.2.840.10008.1.2.1]",
    "(0008,0008) CS [ORIGINAL\\PRIMARY\\SINGLE PLANE]",
    "(0008,0016) UI [%s]" % XA, "(0008,0018) UI [%s.2.1.1]" % suid,
    "(0008,0021) DA [20221102]", "(0008,0031) TM [084500]",
    "(0008,0060) CS [XA]", "(0008,103e) LO [ANGIO RUN]",
    "(0018,1063) DS [100]",
    "(0020,000e) UI [%s.2.0]" % suid, "(0020,0011) IS [2]", "(0020,0013) IS [1]",
    "(0028,0002) US 1", "(0028,0004) CS [MONOCHROME2]", "(0028,0008) IS [8]",
    "(0028,0009) AT (0018,1063)",
    "(0028,0010) US %d" % H, "(0028,0011) US %d" % W,
    "(0028,0100) US 8", "(0028,0101) US 8", "(0028,0102) US 7", "(0028,0103) US 0",
    "(0028,1050) DS [128]", "(0028,1051) DS [256]",
    "(7fe0,0010) OB =%s" % rawf]
write(os.path.join(work, "xa.dump"), lines)

# SR: Basic Text SR report on exam 1, its content tree a container of text, number and code items
suid = STUDIES[1][1]
SR = "1.2.840.10008.5.1.4.1.1.88.11"
def code(tag, value, scheme, meaning):
    return ["(%s) SQ (Sequence with undefined length #=1)" % tag,
            "(fffe,e000) na (Item with undefined length #=3)",
            "(0008,0100) SH [%s]" % value, "(0008,0102) SH [%s]" % scheme, "(0008,0104) LO [%s]" % meaning,
            "(fffe,e00d) na (ItemDelimitationItem)", "(fffe,e0dd) na (SequenceDelimitationItem)"]
def item(lines):
    return ["(fffe,e000) na (Item with undefined length)"] + lines + ["(fffe,e00d) na (ItemDelimitationItem)"]
content = (item(["(0040,a010) CS [CONTAINS]", "(0040,a040) CS [TEXT]"]
                + code("0040,a043", "121071", "DCM", "Finding")
                + ["(0040,a160) UT [Small nodule in the right upper lobe, unchanged.]"])
           + item(["(0040,a010) CS [CONTAINS]", "(0040,a040) CS [NUM]"]
                  + code("0040,a043", "81827009", "SCT", "Diameter")
                  + ["(0040,a300) SQ (Sequence with undefined length #=1)",
                     "(fffe,e000) na (Item with undefined length)", "(0040,a30a) DS [6.5]"]
                  + code("0040,08ea", "mm", "UCUM", "millimeter")
                  + ["(fffe,e00d) na (ItemDelimitationItem)", "(fffe,e0dd) na (SequenceDelimitationItem)"])
           + item(["(0040,a010) CS [CONTAINS]", "(0040,a040) CS [CODE]"]
                  + code("0040,a043", "363698007", "SCT", "Finding Site")
                  + code("0040,a168", "39607008", "SCT", "Lung")))
lines = common(1, 1) + [
    "(0002,0002) UI [%s]" % SR, "(0002,0003) UI [%s.4.1.1]" % suid,
    "(0002,0010) UI [1.2.840.10008.1.2.1]",
    "(0008,0016) UI [%s]" % SR, "(0008,0018) UI [%s.4.1.1]" % suid,
    "(0008,0021) DA [20210314]", "(0008,0023) DA [20210314]", "(0008,0031) TM [110000]",
    "(0008,0033) TM [110000]", "(0008,0060) CS [SR]", "(0008,103e) LO [CT REPORT]",
    "(0020,000e) UI [%s.4.0]" % suid, "(0020,0011) IS [4]", "(0020,0013) IS [1]",
    "(0040,a040) CS [CONTAINER]"] + code("0040,a043", "18748-4", "LN", "Diagnostic Imaging Report") + [
    "(0040,a050) CS [SEPARATE]", "(0040,a491) CS [COMPLETE]", "(0040,a493) CS [UNVERIFIED]",
    "(0040,a730) SQ (Sequence with undefined length)"] + content + [
    "(fffe,e0dd) na (SequenceDelimitationItem)"]
write(os.path.join(work, "sr.dump"), lines)
PY

mk() { # dump, destination file
  mkdir -p "$(dirname "$2")"
  dump2dcm -q "$work/$1" "$2"
}
for i in 0 1 2 3 4 5 6 7; do
  mk "p1s1_$i.dump" "DICOM/PAT1/STD1/SER1/IMG$((i + 1))"
  mk "p1s2_$i.dump" "DICOM/PAT1/STD1/SER2/IMG$((i + 1))"
done
for i in 0 1 2 3; do
  mk "p1s3_$i.dump" "$work/jp$i"
  mkdir -p DICOM/PAT1/STD1/SER3
  dcmcjpeg -q --encode-lossless-sv1 "$work/jp$i" "DICOM/PAT1/STD1/SER3/IMG$((i + 1))"
done
for i in 0 1 2 3 4 5; do
  mk "p2s1_$i.dump" "DICOM/PAT2/STD1/SER1/IMG$((i + 1))"
done
for i in 0 1 2; do
  mk "p3s1_$i.dump" "DICOM/PAT1/STD2/SER1/IMG$((i + 1))"
done
mk "xa.dump" "DICOM/PAT2/STD1/SER2/IMG1"
mk "sr.dump" "DICOM/PAT1/STD1/SER4/SR1"
for i in 0 1 2 3; do
  mk "p1s5_$i.dump" "DICOM/PAT1/STD1/SER5/IMG$((i + 1))"
done

dcmmkdir -q --recurse -Nxc +F MV_SAMPLE_CD --output-file DICOMDIR DICOM
du -sh DICOM DICOMDIR
