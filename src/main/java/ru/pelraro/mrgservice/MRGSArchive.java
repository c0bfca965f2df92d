package ru.pelraro.mrgservice;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Binary serializer. Layout: a header string (int32 length plus UTF-8 bytes, with no type byte),
 * then one tagged value. A tag is one byte holding the MRGSArchiveType ordinal.
 */
public class MRGSArchive {
	public final String ARCHIVE_HEADER = "MRGSArchive AKEB 2012";
	
	/**
	 * The ordinals are the stored tag values. Reordering or inserting entries changes how existing
	 * archives decode, so new types go only at the end.
	 */
	public enum MRGSArchiveType {
	    dataTypeUndefined, // Не определен
        dataTypeNSDictionary, // NSDictionary
        dataTypeNSArray, // NSArray или NSMutableArray
        dataTypeNSString, // NSString или NSMutableString
        dataTypeNSDate, // NSDate
        dataTypeNSNull, // NULL значение
        dataTypeTrue, // Булевская истина "YES"
        dataTypeFalse, // Булевская ложь "NO"
        dataTypeDouble, // double или число с плавающей точкой
        dataTypeInt, // Целочисленные значения (signed)
        dataTypeLong, // long, хранится как double
        dataTypeBytes, // Байтовые данные
	    dataTypeCharacter
	};

	private Object _object = null;
	private byte[] _data;
	private byte[] _bytes;
	private int _position;

    
    public static MRGSArchive archiveWithData(byte[] data) {
    	MRGSArchive archive = new MRGSArchive();
    	return archive.initWithData(data);
    }

    public static MRGSArchive archiveWithObject(Object obj) {
    	MRGSArchive archive =  new MRGSArchive();
    	return archive.initWithObject(obj);
    }

	/**
	 * Decoding reads from offset 0 of the given array. The array is kept by reference, not copied.
	 */
	MRGSArchive initWithData(byte[] bytes) {
	    _object = null;
	    _data = bytes;
	    _bytes = _data;
	    _position = 0;
	    return this;
	}

	/**
	 * Encoding starts from an empty buffer and grows it on every write.
	 */
	MRGSArchive initWithObject(Object obj) {
	    _data = new byte[0];
	    _bytes = _data;
	    _object = obj;
	    _position = 0;
	    return this;
	}

	// Декодирование значения по типу
	Object _decodeObjectWithType( MRGSArchiveType type ) {
		Object ret = null;
	    switch (type) {
	        case dataTypeDouble:
	        // A Long is written as a double, so it decodes back as a Double, not a Long. Values
	        // above 2^53 lose precision.
	        case dataTypeLong: {
	            ret = Double.valueOf(decodeDouble()); // Значение Double из буфера
	        } break;
	        case dataTypeFalse: {
	            // Не чего извлекать
	        	ret = false;
	        } break;
	        case dataTypeTrue: {
	            ret = true;
	        } break;
	        case dataTypeInt: {
	        	ret = Integer.valueOf(decodeInt()); // Значение Int32 из буфера
	        } break;
	        case dataTypeNSArray: {
	        	ret = _decodeArray();
	        } break;
	        case dataTypeNSDate: {
	        	ret = _decodeDate();
	        } break;
	        case dataTypeNSDictionary: {
	        	ret = _decodeDictionary();
	        } break;
	        case dataTypeNSString: {
	        	ret = decodeUTF(); //  Аналог NSUTF8StringEncoding
	        } break;
	        case dataTypeBytes:
	            ret = _decodeData(); // Считываем данные в массив
	            break;
	        case dataTypeCharacter:
	            ret = _decodeCharacter(); // Считываем байт и преобразовываем его в char
	            break;
	        case dataTypeUndefined:
	        default:
	            // Пустое значение
	        	return null;
	    }
	    MRGSLog.v("value = " + ret );
	    return ret;
	}

	int decodeInt() {
		    // Если запрашиваемое значение выходит за пределы буфера
		    // возвращаем 0
	    byte[] temp = new byte[4];
	    // Big-endian: bytes 00 00 01 00 give 256. Past the end of the buffer each byte reads as 0.
	    temp[0] = decodeUnsignedChar();
	    temp[1] = decodeUnsignedChar();
	    temp[2] = decodeUnsignedChar();
	    temp[3] = decodeUnsignedChar();
	    return ByteBuffer.wrap(temp).getInt();
	}

	Object _decodeObject( ) {
	    // The tag indexes values(). At the end of the buffer the tag is 0, which gives
	    // dataTypeUndefined and null. A tag byte outside 0..12 throws.
	    MRGSArchiveType type = MRGSArchiveType.values()[decodeUnsignedChar()];
	    return _decodeObjectWithType(type);
	}

	Object decodeObject( ) {
	    // Проверяем текущий заголовок
	    String header = decodeHeader();
	    // если это наш заголовок тогда декодируем
	    if( !ARCHIVE_HEADER.equals(header) ) return null;
	    // считываем объект
	    return _decodeObject();
	}

	// Декодируем данные
	byte decodeUnsignedChar() {
		    // Если запрашиваемое значение выходит за пределы буфера
		    // возвращаем 0
		byte value = (_data.length<=_position)? 0: _bytes[_position++];
		return value;
	}

	double decodeDouble() {
		byte[] temp = new byte[8];

	    // Если запрашиваемое значение выходит за пределы буфера
	    // возвращаем 0
	    temp[0 + 7] = (_data.length <= _position) ? 0 : _bytes[_position++];
	    temp[0 + 6] = (_data.length <= _position) ? 0 : _bytes[_position++];
	    temp[0 + 5] = (_data.length <= _position) ? 0 : _bytes[_position++];
	    temp[0 + 4] = (_data.length <= _position) ? 0 : _bytes[_position++];
	    temp[0 + 3] = (_data.length <= _position) ? 0 : _bytes[_position++];
	    temp[0 + 2] = (_data.length <= _position) ? 0 : _bytes[_position++];
	    temp[0 + 1] = (_data.length <= _position) ? 0 : _bytes[_position++];
	    temp[0] = (_data.length <= _position) ? 0 : _bytes[_position++];
	    return ByteBuffer.wrap(temp).getDouble();
	}

	// Возвращаем строку заголовка
	String decodeHeader() {
		int headerLength = decodeInt();
		return ( headerLength == 0 )? "" : decodeUTFBytes(headerLength);
	}

	String decodeUTF() {
		// Декодируем длинну строки
	    int length = decodeInt();
	    // A zero or negative length gives an empty string.
	    return (length<=0)? "": decodeUTFBytes(length);
	}

	String decodeUTFBytes( int length ) {
	    String str = null;
	    if (length==0) {
	    	str = "";
	    } else {
	        // данные считывания
	        byte[] data = decodeBytes(length);
	        try {
	        	// Too few bytes left give null.
	        	if (data != null) str = new String(data,"UTF-8");
	        } catch (UnsupportedEncodingException e) {
	        	Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
	        }
	    }
		return str;
	}

	byte[] decodeBytes( int length ) {
	    // Если данные выходят за конец буфера, возвращаем null
		byte[] result = null;
	    // When too few bytes remain, the position is not advanced.
	    if (_data.length < _position + length) result = null;
	    else {
	        result = new byte[length];
	        System.arraycopy(_data, _position, result, 0, length);
	        _position += length;    
	    }
	    return result;
	}

	java.sql.Date _decodeDate() {
	    double timeStamp = decodeDouble();
		return new java.sql.Date( ((long)timeStamp)/1000 );
	}

	MRGSList _decodeArray() {
		// Количество значений в массиве хранится в int32 [0 байт...3 байт]
	    int length = decodeInt();
	    MRGSList _result = new MRGSList();

	    for (int i = 0; i < length; i++) {
	        _result.add(_decodeObject());
	    }
	    return _result;
	}

	MRGSMap _decodeDictionary( ) {
	    // Two sections: string-keyed pairs (untagged key string, then tagged value), then
	    // int-keyed pairs (raw int32 key, then tagged value). Each section starts with its count.
	    int lengthStringKeys = decodeInt();
	    MRGSMap _result = new MRGSMap();

	    // декодируем ключи строки
	    for (int i = 0; i < lengthStringKeys; i++) {
	        String key = decodeUTF();
	        // The value is read even for a key that is left out, so what follows stays in step.
	        Object value = _decodeObject();
	        if (key != null && key.length() != 0) {
	            _result.put(key,value);
	        }
	    }

	    // декодируем ключи числа
	    int lengthNumericKeys = decodeInt();
	    for (int i = 0; i < lengthNumericKeys; i++) {
	        int key = decodeInt();
	        _result.put(key,_decodeObject());
	    }
	    return _result;
	}

	byte[] _decodeData() {
	    int length = decodeInt();
	    byte[] data = new byte[length];

	    // Reads byte by byte, so past the end the array is padded with zeros.
	    for (int i = 0; i < length; i++) {
	        data[i] = decodeUnsignedChar();
	    }
	    return data;
	}

	char _decodeCharacter() {
	    // Two bytes, high first; past the end of the buffer each reads as 0.
	    return (char)(((decodeUnsignedChar() & 0xFF) << 8) | (decodeUnsignedChar() & 0xFF));
	}
	
	// Склеивание двух массивов байт
	byte[] appendBytes(  byte[] in1,  byte[] in2 ) {
        byte[] result = new byte[in1.length + in2.length];
        System.arraycopy(in1, 0, result, 0, in1.length);
        System.arraycopy(in2, 0, result, in1.length, in2.length);
        return result;
	}

	// Увеличиваем буфер на length байт
	void _ensureLength(long length) {
		// Grows by exactly length bytes. Each call copies the whole buffer.
		_data = appendBytes(_data,new byte[(int)length]);
		_bytes = _data;
	}

	// Запись данных
	void encodeUnsignedChar( byte value ) {
	    // Гарантируем доступность места в буфере экземпляра класса, если для данного неизвестно
		// размеры записываемой строки
	    _ensureLength(1);

	    // Перезаписываем значение в массиве
	    _bytes[_position++] = value;
	}

	/**
	 * Big-endian: 1 is written as 00 00 00 01.
	 */
	void encodeInt( int value ) {
	    // Гарантируем доступность места в буфере экземпляра класса, если для данного неизвестно
	    // размеры записываемой строки
	    _ensureLength(4);
	    // Перезаписываем значение в массиве
	    byte temp[] = ByteBuffer.allocate(4).putInt(value).array();

	    _bytes[_position++] = temp[0];
	    _bytes[_position++] = temp[1];
	    _bytes[_position++] = temp[2];
	    _bytes[_position++] = temp[3];
	}

	void encodeDouble( double value ) {
		byte[] ptr = new byte[8];
		// Written with the byte order reversed: 1.0 becomes 00 00 00 00 00 00 F0 3F.
		ByteBuffer.wrap(ptr).putDouble(value);
	    // Гарантируем доступность места в буфере экземпляра класса, если для данного неизвестно
	    // размеры записываемой строки
	    _ensureLength(8);

	    // Перезаписываем значение в массиве
	    _bytes[_position++] = ptr[7];
	    _bytes[_position++] = ptr[6];
	    _bytes[_position++] = ptr[5];
	    _bytes[_position++] = ptr[4];
	    _bytes[_position++] = ptr[3];
	    _bytes[_position++] = ptr[2];
	    _bytes[_position++] = ptr[1];
	    _bytes[_position++] = ptr[0];
	}

	void encodeDataObject( byte[] data ) {
	    // Writers keep _position equal to _data.length, so appending at the end is the same as
	    // writing at the cursor.
	    _data = appendBytes(_data,data);
	    _bytes = _data;
	    _position = _data.length;
	}

	// Кодируем строку
	void _encodeStringWithOmitType( String value, boolean omitType ) {
	    // omitType is true for the header and dictionary keys. Those get no tag byte, only length
	    // plus bytes.
	    if( !omitType ) encodeUnsignedChar((byte)MRGSArchiveType.dataTypeNSString.ordinal());

	    // Null and "" both encode as length 0 and decode back as "".
	    if (value == null || value.length()==0) {
	        encodeInt(0);
	    } else {
	        try {
	        	byte[] data = value.getBytes("UTF-8");
	            encodeInt(data.length);
	            encodeDataObject(data);
	        } catch (UnsupportedEncodingException e) {
	        	Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
	        }
	    }
	}

	void _encodeDate( java.util.Date value ) {
	    // Перезаписываем значение в массиве
	    encodeUnsignedChar( (byte)MRGSArchiveType.dataTypeNSDate.ordinal() );
	    encodeDouble(value.getTime() * 1000);
	}

	void _encodeArray( MRGSList value ) {
	    encodeUnsignedChar( (byte)MRGSArchiveType.dataTypeNSArray.ordinal() );
	    encodeInt(value.size());

	    for( Object element : value ) {
	        encodeObject(element);
	    }
	}

	void _encodeDictionary( MRGSMap value ) {
	    encodeUnsignedChar( (byte)MRGSArchiveType.dataTypeNSDictionary.ordinal() );

	    MRGSList numericKeys = new MRGSList();
	    MRGSList stringKeys =  new MRGSList();

	    // Only String and Integer keys are written. Any other key is logged and dropped together
	    // with its value.
	    for (Object key : value.keySet()) {
	        if (key instanceof String) {
	            stringKeys.add(key);
	        } else if (key instanceof Integer ) {
	            numericKeys.add(key);
	        } else {
	            MRGSLog.v("Unknow Key Type!");
	        }
	    }

	    // Строковый ключ
	    encodeInt(stringKeys.size());
	    for (Object key : stringKeys) {
	        String stringKey = (String)key;
	        _encodeStringWithOmitType(stringKey, true);
	        encodeObject(value.get(stringKey));
	    }

	    // Числовой ключ
	    encodeInt( numericKeys.size() );
	    for (Object key : numericKeys) {
	        Integer numericKey = (Integer)key;
	        encodeInt(numericKey);
	        encodeObject(value.get(numericKey));
	    }
	}

	void _encodeData( byte[] value ) {
	    encodeUnsignedChar( (byte)MRGSArchiveType.dataTypeBytes.ordinal() );
	    // Layout: int32 length, then the raw bytes, read back by _decodeData.
	    encodeInt(value.length);

	    for (int i = 0; i < value.length; i++) {
	        encodeUnsignedChar(value[i]);
	    }
	}

	void _encodeCharacter( Character value ) {
	    encodeUnsignedChar( (byte)MRGSArchiveType.dataTypeCharacter.ordinal() );
	    encodeUnsignedChar( (byte)(value.charValue() >> 8) );
	    encodeUnsignedChar( (byte)value.charValue() );
	}

	// Функция кодирует данные для последующей записи в массив данных
	void encodeObject( Object value ) {
	    // Checked in order: null, Integer, Long, Double, Boolean, String, Date, list, map, byte[],
	    // Character. Other types are logged and write nothing.
	    if (value == null) {
	        encodeUnsignedChar( (byte)MRGSArchiveType.dataTypeNSNull.ordinal() );
	    } else if (value instanceof Integer ) {
	        encodeUnsignedChar( (byte)MRGSArchiveType.dataTypeInt.ordinal() );
	        encodeInt((Integer)value);
	    } else if (value instanceof Long) {
	        encodeUnsignedChar( (byte)MRGSArchiveType.dataTypeLong.ordinal() );
	        encodeDouble(((Long)value).doubleValue());
	    } else if (value instanceof Double ) {
	        encodeUnsignedChar( (byte)MRGSArchiveType.dataTypeDouble.ordinal() );
	        encodeDouble((Double)value);
	    } else if (value instanceof Boolean ) {
	        Boolean bValue = (Boolean)value;
	        if (bValue) encodeUnsignedChar( (byte)MRGSArchiveType.dataTypeTrue.ordinal() );
	        else encodeUnsignedChar( (byte)MRGSArchiveType.dataTypeFalse.ordinal() );
	    } else if (value instanceof String) {
	        _encodeStringWithOmitType(value.toString(), false);
	    } else if (value instanceof java.util.Date) {
	        _encodeDate((java.util.Date)value);
	    } else if (value instanceof MRGSList) {
	        _encodeArray((MRGSList)value);
	    } else if (value instanceof MRGSMap) {
	        _encodeDictionary((MRGSMap)value);
	    } else if (value instanceof byte[]) {
	        _encodeData((byte[])value);
	    } else if (value instanceof Character ) {
	        _encodeCharacter((Character)value);
	    } else {
	        MRGSLog.v("encodeObject unknow type = " + value.getClass().getName());
	    }
	}

	// Включаем заголовок
	void encodeHeader( ) {
	    _encodeStringWithOmitType(ARCHIVE_HEADER, true);
	}

	// Кодируем объект для записи в данные
	byte[] encodeObject( ) {
	    // Включаем заголовок
	    encodeHeader();
	    // Добавляем данные
	    encodeObject(_object);
	    // возвращаем данные
	    return _data; // данные
	}

	public static byte[] archivedDataWithRootObject( Object root ) {
		// The result starts with the header string, as unarchiveObjectWithData expects.
		return archiveWithObject(root).encodeObject();
	}

	public static Object unarchiveObjectWithData( byte[] data ) {
		// Returns null when the header does not match.
		return archiveWithData(data).decodeObject();
	}
}
