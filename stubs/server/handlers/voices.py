"""Stand-in for the app's backend, for local runs and tests: offline read-aloud voices.

Callers: reader/tts/voice/VoiceModelManager (GET voices.example/api/tts_voice_catalog.php, then
model_url and config_url, SHA-256 and size checked) for the reader's voice chooser and Midgard's
narrator (voice id halilrud). No real voice weights exist here: the model is a tiny single-speaker
ONNX graph made below with Piper's inputs (input int64 [1,T], input_lengths int64 [1], scales
float [3]) and output (float [1,1,1,T], one sample of a tone per phoneme id), beside a Piper config.
"""

import json
import struct

from server import Reply, route

from .midgard import publish

RATE = 22050
# Piper's ids: 0 pad, 1 start, 2 end; then the Persian IPA phonemes espeak-ng gives (its g is "ɡ", U+0261).
PHONEMES = ["_", "^", "$", " ", "!", "?", ".", ",", "ˈ", "ˌ", "ː", "ɑ", "a", "e", "i", "o", "u", "æ",
            "b", "d", "f", "g", "h", "j", "k", "l", "m", "n", "p", "r", "s", "t", "v", "z", "ʃ", "ʒ",
            "x", "χ", "ɢ", "ɣ", "ʔ", "q", "c", "ɟ", "w", "y", "ə", "ɡ"]


# --- a minimal protobuf writer for the ONNX model ------------------------------------------

def _varint(n):
    out = b""
    n &= (1 << 64) - 1
    while True:
        b = n & 0x7F
        n >>= 7
        if n:
            out += bytes([b | 0x80])
        else:
            return out + bytes([b])


def _field(num, value):
    """One field: ints as varint, bytes/str/nested messages length-delimited."""
    if isinstance(value, int):
        return _varint(num << 3) + _varint(value)
    if isinstance(value, str):
        value = value.encode("utf-8")
    return _varint(num << 3 | 2) + _varint(len(value)) + value


def _tensor_type(elem, dims):
    shape = b"".join(_field(1, _field(2, d) if isinstance(d, str) else _field(1, d)) for d in dims)
    return _field(1, _field(1, elem) + _field(2, shape))


def _value_info(name, elem, dims):
    return _field(1, name) + _field(2, _tensor_type(elem, dims))


def _node(op, inputs, outputs, *attrs):
    return b"".join(_field(1, i) for i in inputs) + b"".join(_field(2, o) for o in outputs) + _field(4, op) + b"".join(attrs)


def _float_tensor(name, value):
    return _field(2, 1) + _field(9, struct.pack("<f", value)) + _field(8, name)


def _int64_tensor(name, values):
    return _field(1, len(values)) + _field(2, 7) + _field(9, struct.pack("<%dq" % len(values), *values)) + _field(8, name)


def model_bytes():
    """output = 0.5 * sin(0.7 * float(input)), unsqueezed to [1,1,1,T] (opset 13)."""
    FLOAT, INT64 = 1, 7
    graph = b"".join([
        _field(1, _node("Cast", ["input"], ["x"], _field(5, _field(1, "to") + _field(3, FLOAT) + _field(20, 2)))),
        _field(1, _node("Mul", ["x", "k"], ["y"])),
        _field(1, _node("Sin", ["y"], ["s"])),
        _field(1, _node("Mul", ["s", "amp"], ["a"])),
        _field(1, _node("Unsqueeze", ["a", "axes"], ["output"])),
        _field(2, "tiny_piper"),
        _field(5, _float_tensor("k", 0.7)),
        _field(5, _float_tensor("amp", 0.5)),
        _field(5, _int64_tensor("axes", [1, 2])),
        _field(11, _value_info("input", INT64, [1, "T"])),
        _field(11, _value_info("input_lengths", INT64, [1])),
        _field(11, _value_info("scales", FLOAT, [3])),
        _field(12, _value_info("output", FLOAT, [1, 1, 1, "T"])),
    ])
    return _field(1, 7) + _field(2, "stand-in") + _field(7, graph) + _field(8, _field(2, 13))


def config_bytes():
    return json.dumps({
        "audio": {"sample_rate": RATE},
        "espeak": {"voice": "fa"},
        "num_speakers": 1,
        "phoneme_id_map": {p: [i] for i, p in enumerate(PHONEMES)},
    }, ensure_ascii=False).encode("utf-8")


VOICES = []
for voice_id, name, version in [("halilrud", "هلیل‌رود", "1.0.0")]:
    base = "/voices/%s/%s/" % (voice_id, version)
    model_sha, model_size = publish(base + "model.onnx", model_bytes(), "application/octet-stream")
    config_sha, config_size = publish(base + "config.json", config_bytes(), "application/json")
    VOICES.append({
        "id": voice_id, "display_name": name, "version": version, "sample_rate": RATE,
        "model_url": "https://voices.example" + base + "model.onnx",
        "config_url": "https://voices.example" + base + "config.json",
        "model_sha256": model_sha, "config_sha256": config_sha,
        "model_size": model_size, "config_size": config_size,
    })


@route("/api/tts_voice_catalog.php")
def voice_catalog(req):
    return Reply({"success": True, "voices": VOICES})
