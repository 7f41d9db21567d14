package com.lanteza.wms.parsers.atom;

public interface IAtom
{
}
