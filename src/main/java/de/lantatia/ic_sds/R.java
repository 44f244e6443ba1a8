package de.lantatia.ic_sds;

public final class R {}
