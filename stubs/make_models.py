#!/usr/bin/python3
"""Makes the tiny stand-in models in stubs/assets (the real ones can't be had here).

Each graph takes exactly what VoiceEngine and LocalLlm feed it and computes its outputs from its
inputs with a few small ops on small seeded weights, so what comes out depends on what goes in.
Run with Debian's python3 (python3-onnx, python3-numpy): /usr/bin/python3 stubs/make_models.py
The generated files are committed, so builds need no generator.
"""
import json
import os

import numpy as np
import onnx
from onnx import TensorProto as T, helper as h, numpy_helper as nh

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "assets")
rng = np.random.default_rng(47)
V = 16          # the voice's semantic vocabulary; eos is V - 1
LAYERS = 1
HOP = 320       # samples per code
LLM_V, LLM_D = 64, 16


def const(name, a):
    return nh.from_array(np.asarray(a), name)


def save(graph, path):
    m = h.make_model(graph, opset_imports=[h.make_opsetid("", 17)], producer_name="riko-stubs")
    m.ir_version = 8
    onnx.checker.check_model(m)
    onnx.save(m, os.path.join(OUT, path))


def encoder():
    w = (rng.standard_normal((1, 1, 512)) * 0.3).astype(np.float32)
    b = (rng.standard_normal((1, 1, 512))).astype(np.float32)
    nodes = [
        h.make_node("Cast", ["phones"], ["pf"], to=T.FLOAT),
        h.make_node("Unsqueeze", ["pf", "ax2"], ["pf3"]),
        h.make_node("Mul", ["pf3", "w"], ["pw"]),
        h.make_node("Add", ["pw", "b"], ["pb"]),
        h.make_node("Sin", ["pb"], ["e"]),
        h.make_node("ReduceMean", ["bert"], ["bm"], axes=[1], keepdims=1),
        h.make_node("Transpose", ["bm"], ["bt"], perm=[0, 2, 1]),
        h.make_node("Add", ["e", "bt"], ["out"]),
    ]
    g = h.make_graph(nodes, "t2s_encoder",
                     [h.make_tensor_value_info("phones", T.INT64, [1, "T"]),
                      h.make_tensor_value_info("bert", T.FLOAT, [1, 1024, "T"])],
                     [h.make_tensor_value_info("out", T.FLOAT, [1, "T", 512])],
                     [const("w", w), const("b", b), const("ax2", np.array([2], np.int64))])
    save(g, "voice/t2s_encoder.onnx")


def audio_embed():
    wt = (rng.standard_normal((1, 1, 512)) * 0.5).astype(np.float32)
    wp = (rng.standard_normal((1, 1, 512)) * 0.1).astype(np.float32)
    nodes = [
        h.make_node("Shape", ["tokens"], ["shape"]),
        h.make_node("Gather", ["shape", "one"], ["n"], axis=0),
        h.make_node("Range", ["zero", "n", "one"], ["r"]),
        h.make_node("Add", ["r", "start"], ["pos"]),
        h.make_node("Cast", ["pos"], ["posf"], to=T.FLOAT),
        h.make_node("Unsqueeze", ["posf", "ax01"], ["p3"]),
        h.make_node("Cast", ["tokens"], ["tf"], to=T.FLOAT),
        h.make_node("Unsqueeze", ["tf", "ax2"], ["t3"]),
        h.make_node("Mul", ["t3", "wt"], ["tw"]),
        h.make_node("Mul", ["p3", "wp"], ["pw"]),
        h.make_node("Add", ["tw", "pw"], ["s"]),
        h.make_node("Sin", ["s"], ["out"]),
    ]
    g = h.make_graph(nodes, "t2s_audio_embed",
                     [h.make_tensor_value_info("tokens", T.INT64, [1, "N"]),
                      h.make_tensor_value_info("start", T.INT64, [1])],
                     [h.make_tensor_value_info("out", T.FLOAT, [1, "N", 512])],
                     [const("wt", wt), const("wp", wp), const("zero", np.array(0, np.int64)),
                      const("one", np.array(1, np.int64)), const("ax2", np.array([2], np.int64)),
                      const("ax01", np.array([0, 2], np.int64))])
    save(g, "voice/t2s_audio_embed.onnx")


def chunk():
    wl = (rng.standard_normal((512, V)) * 0.15).astype(np.float32)
    bias = np.zeros(V, np.float32)
    bias[V - 1] = -1.5          # eos: rare at first
    bm = rng.standard_normal(V).astype(np.float32)
    bk = rng.standard_normal(V).astype(np.float32) * 4
    nodes = [
        h.make_node("Gather", ["h", "last"], ["hl"], axis=1),
        h.make_node("MatMul", ["hl", "wl"], ["l0"]),
        h.make_node("Exp", ["mask"], ["me"]),
        h.make_node("ReduceMean", ["me"], ["mm"], keepdims=0),
        h.make_node("Mul", ["mm", "bm"], ["lm"]),
        h.make_node("ReduceMean", ["past_k"], ["km"], keepdims=0),
        h.make_node("ReduceMean", ["past_v"], ["vm"], keepdims=0),
        h.make_node("Add", ["km", "vm"], ["kv"]),
        h.make_node("Mul", ["kv", "bk"], ["lk"]),
        h.make_node("Add", ["l0", "lm"], ["l1"]),
        h.make_node("Add", ["l1", "lk"], ["l2"]),
        h.make_node("Add", ["l2", "bias"], ["logits"]),
        h.make_node("Reshape", ["h", "heads"], ["h4"]),
        h.make_node("Transpose", ["h4"], ["ht"], perm=[0, 2, 1, 3]),
        h.make_node("Tile", ["ht", "layers"], ["hl4"]),
        h.make_node("Tanh", ["hl4"], ["k"]),
        h.make_node("Mul", ["k", "half"], ["v"]),
    ]
    g = h.make_graph(nodes, "t2s_chunk",
                     [h.make_tensor_value_info("h", T.FLOAT, [1, "S", 512]),
                      h.make_tensor_value_info("mask", T.FLOAT, ["S", "M"]),
                      h.make_tensor_value_info("past_k", T.FLOAT, [LAYERS, 16, "C", 32]),
                      h.make_tensor_value_info("past_v", T.FLOAT, [LAYERS, 16, "C", 32])],
                     [h.make_tensor_value_info("logits", T.FLOAT, [1, V]),
                      h.make_tensor_value_info("k", T.FLOAT, [LAYERS, 16, "S", 32]),
                      h.make_tensor_value_info("v", T.FLOAT, [LAYERS, 16, "S", 32])],
                     [const("last", np.array(-1, np.int64)), const("wl", wl), const("bm", bm),
                      const("bk", bk), const("bias", bias),
                      const("heads", np.array([1, -1, 16, 32], np.int64)),
                      const("layers", np.array([LAYERS, 1, 1, 1], np.int64)),
                      const("half", np.array(0.5, np.float32))])
    save(g, "voice/t2s_chunk_int8.onnx")


def vits(ge_shape):
    wc = (rng.uniform(0.02, 0.2, (1, HOP))).astype(np.float32)
    wt = (np.arange(HOP, dtype=np.float32) * 0.09).reshape(1, HOP)
    nodes = [
        h.make_node("Cast", ["codes"], ["cf"], to=T.FLOAT),
        h.make_node("Reshape", ["cf", "col"], ["c2"]),
        h.make_node("Mul", ["c2", "wc"], ["cw"]),
        h.make_node("Add", ["cw", "wt"], ["ph"]),
        h.make_node("Cast", ["text"], ["xf"], to=T.FLOAT),
        h.make_node("ReduceMean", ["xf"], ["xm"], keepdims=0),
        h.make_node("ReduceMean", ["ge"], ["gm"], keepdims=0),
        h.make_node("ReduceMean", ["ge512"], ["g5"], keepdims=0),
        h.make_node("Add", ["xm", "gm"], ["a1"]),
        h.make_node("Add", ["a1", "g5"], ["a2"]),
        h.make_node("Add", ["ph", "a2"], ["ph2"]),
        h.make_node("Sin", ["ph2"], ["s"]),
        h.make_node("Mul", ["s", "noise_scale"], ["sn"]),
        h.make_node("Reshape", ["sn", "flat"], ["wave"]),
    ]
    g = h.make_graph(nodes, "vits",
                     [h.make_tensor_value_info("codes", T.INT64, [1, 1, "G"]),
                      h.make_tensor_value_info("text", T.INT64, [1, "P"]),
                      h.make_tensor_value_info("ge", T.FLOAT, ge_shape),
                      h.make_tensor_value_info("ge512", T.FLOAT, [1, 512, 1]),
                      h.make_tensor_value_info("noise_scale", T.FLOAT, [1])],
                     [h.make_tensor_value_info("wave", T.FLOAT, ["W"])],
                     [const("wc", wc), const("wt", wt), const("col", np.array([-1, 1], np.int64)),
                      const("flat", np.array([-1], np.int64))])
    save(g, "voice/vits.onnx")


def profile(path, seed, ge_shape):
    r = np.random.default_rng(seed)
    n = int(np.prod(ge_shape))
    p = {
        "prompt_semantic": [int(x) for x in r.integers(0, V - 1, 6)],
        "prompt_phones": [int(x) for x in r.integers(1, 60, 4)],
        "ge": [round(float(x), 3) for x in r.standard_normal(n)],
        "ge_shape": ge_shape,
        "ge512": [round(float(x), 2) for x in r.standard_normal(512)],
        "eos": V - 1, "layers": LAYERS, "sample_rate": 16000, "noise_scale": 0.6,
        "sampling": {"top_k": 5, "temperature": 1.0, "repetition_penalty": 1.2, "min_tokens": 3},
    }
    with open(os.path.join(OUT, path), "w") as f:
        json.dump(p, f, separators=(",", ":"))
        f.write("\n")


def llm():
    emb = rng.standard_normal((LLM_V, LLM_D)).astype(np.float32)
    proj = rng.standard_normal((LLM_D, LLM_V)).astype(np.float32)
    nodes = [
        h.make_node("Gather", ["emb", "input_ids"], ["e"], axis=0),
        h.make_node("CumSum", ["e", "axis"], ["c"]),
        h.make_node("MatMul", ["c", "proj"], ["logits"]),
    ]
    g = h.make_graph(nodes, "tiny_decoder",
                     [h.make_tensor_value_info("input_ids", T.INT64, [1, "T"])],
                     [h.make_tensor_value_info("logits", T.FLOAT, [1, "T", LLM_V])],
                     [const("emb", emb), const("proj", proj), const("axis", np.array(1, np.int64))])
    save(g, "llm/model.onnx")


if __name__ == "__main__":
    ge_shape = [1, 16, 1]
    encoder(); audio_embed(); chunk(); vits(ge_shape); llm()
    profile("voice/voice.json", 1, ge_shape)
    profile("voice/voices/mika.json", 2, ge_shape)
