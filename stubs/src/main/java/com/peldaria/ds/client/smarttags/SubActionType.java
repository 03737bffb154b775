// Stand-in for the maker's step types (outside code, not served by any registry).
package com.peldaria.ds.client.smarttags;

public enum SubActionType {
	Navigation, Action, Text, Select, Radio, Check, Hover, Menu, Noise, Prop, Form, Extractor, Validator
}
