package com.naver.speech.clientapi;

public final class R {
	private R() {
	}
}
